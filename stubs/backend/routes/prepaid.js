/*
 * Prepaid endpoints of the backend stand-in (see server.js): customer checks (PLN meter, other
 * products), purchases, status checks, history, favourites and the master admin's product edit.
 *
 * A purchase (proses_trx_prepaid / proses_trx_produk_lainnya, posted by RestApiService with the
 * ParamProsesTrxPrepaid keys, password included) charges price + laba + the upline's markup of the
 * category from the balance (a debit in mutasi_saldo) and stores the transaction in
 * state.transactions (kind "prepaid" or "lainnya", status "Pending"). The same product to the
 * same number again on the same day is refused with error_code 9999, unless the product allows
 * multi and confirm_multi_trx is "yes". A lainnya purchase must name the reff_id of its customer
 * check (state.prepaid_inquiries), used once.
 * A status check reads the stored record and then asks the supplier, whose answer (Sukses, with
 * a serial number; for PLN "token/name/tarif/daya/kwh") is stored for the next check: the first
 * check of a purchase reads Pending, a later one Sukses.
 */
"use strict";

const crypto = require("crypto");
const { ok, fail, SESSION, str, int, bool, userBySession, userByToken, payer, rupiah, markupOf, moveSaldo, newRef, now, inRange } =
  require("../lib");

const KINDS = ["prepaid", "lainnya"];

/** The PLN customer with this meter number or customer id (the Token PLN tile asks for either), or undefined. */
function plnCustomer(state, no) {
  return state.prepaid_pln_customers.find((c) => c.customer_no === no || c.meter_no === no);
}

/** Digits derived from text, so a serial or token is fixed for its transaction. */
function digits(text, count) {
  const hex = crypto.createHash("sha256").update(text).digest("hex");
  return hex.replace(/[a-f]/g, (c) => String(c.charCodeAt(0) % 10)).slice(0, count);
}

function purchase(kind) {
  return (body, state) => {
    const user = payer(state, body);
    if (!user) return fail(SESSION);
    const list = kind === "lainnya" ? state.products.lainnya : state.products.prepaid;
    const p = list.find((x) => x.buyer_sku_code === str(body.product_code));
    if (!p || !bool(p.buyer_product_status) || !bool(p.seller_product_status)) return fail("Produk sedang gangguan.");
    const customer_no = str(body.customer_no).trim();
    if (!customer_no) return fail("Nomor tujuan masih kosong.");
    let inquiry = -1;
    if (kind === "lainnya") {
      inquiry = state.prepaid_inquiries.findIndex((i) => i.reff_id === str(body.ref_id) && i.username === user.username
        && i.buyer_sku_code === p.buyer_sku_code && i.customer_no === customer_no);
      if (inquiry < 0) return fail("Silahkan cek ID pelanggan terlebih dahulu.");
    } else if (p.brand === "PLN" && !plnCustomer(state, customer_no)) {
      return fail("ID pelanggan tidak terdaftar.");
    }
    const today = now().slice(0, 10);
    const same = state.transactions.find((t) => KINDS.includes(t.kind) && t.username === user.username
      && t.buyer_sku_code === p.buyer_sku_code && t.customer_no === customer_no && t.date_trx.startsWith(today));
    if (same && (!bool(p.multi) || str(body.confirm_multi_trx) !== "yes")) {
      return fail(p.product_name + " ke " + customer_no + " sudah ditransaksikan hari ini (" + same.ref_id + ").", { error_code: 9999 });
    }
    const markup = markupOf(state, user, p.category);
    const total = int(p.price) + int(p.laba) + markup;
    if (user.saldo < total) return fail("Saldo Anda tidak cukup untuk transaksi ini.");
    if (inquiry >= 0) state.prepaid_inquiries.splice(inquiry, 1);
    const t = {
      kind: kind, ref_id: newRef("PRE"),
      username: user.username, product_name: p.product_name, category: p.category, brand: p.brand,
      buyer_sku_code: p.buyer_sku_code, customer_no: customer_no, price: int(p.price), laba: int(p.laba),
      laba_upline: markup, price_plus_markup: total, status: "Pending", rc: "03",
      message: "Transaksi sedang diproses", sn: "", tele: state.config.cstele, wa: state.config.cswa,
      date_trx: now(), h2h_name: p.seller_name, saldo_awal: user.saldo,
    };
    moveSaldo(state, user, -total, "Beli " + p.product_name + " " + customer_no, t.ref_id, kind);
    t.saldo_akhir = user.saldo;
    state.transactions.push(t);
    const data = { ref_id: t.ref_id, customer_no: customer_no, buyer_sku_code: t.buyer_sku_code, message: t.message,
      status: t.status, rc: t.rc, sn: t.sn, tele: t.tele, wa: t.wa, price: t.price };
    return { error: false, date_trx: t.date_trx, response: [{ data: data }] };
  };
}

/** The supplier's answer to a pending transaction. */
function settle(state, t) {
  if (t.status !== "Pending") return;
  t.status = "Sukses";
  t.rc = "00";
  t.message = "Transaksi Sukses";
  if (t.brand === "PLN") {
    const c = plnCustomer(state, t.customer_no) || { name: "", tarif: "", daya: "" };
    const token = digits(t.ref_id, 20).replace(/(\d{4})(?=\d)/g, "$1-");
    t.sn = [token, c.name, c.tarif, c.daya + "VA", (t.price / 1444.7).toFixed(1)].join("/");
  } else {
    t.sn = digits(t.ref_id, 18);
  }
}

function statusCheck(body, state) {
  const user = userByToken(state, body.accesstoken);
  if (!user) return fail(SESSION);
  const t = state.transactions.find((x) => KINDS.includes(x.kind) && x.ref_id === str(body.ref_id) && x.username === user.username);
  if (!t) return fail("Transaksi tidak ditemukan.");
  const color = { Sukses: "green", Pending: "orange" }[t.status] || "red";
  const answer = {
    error: false, status_no_html: t.status, status: "<font color='" + color + "'>" + t.status + "</font>",
    sn: t.sn, date_trx: t.date_trx, message: t.message, product_name: t.product_name, tele: t.tele, wa: t.wa,
    referensi: t.ref_id, brand: t.brand, idpelanggan: t.customer_no, price_plus_markup: rupiah(t.price_plus_markup),
    text_cetak_struk: [state.config.nama_konter, "STRUK PEMBELIAN", "Tanggal : " + t.date_trx, "Ref     : " + t.ref_id,
      "Produk  : " + t.product_name, "No      : " + t.customer_no, "SN      : " + t.sn,
      "Harga   : " + rupiah(t.price_plus_markup), "Status  : " + t.status].join("\n"),
  };
  settle(state, t);
  return answer;
}

module.exports = {
  /* FormOrderProdukPpobPrepaid.cekNamaPelangganPln posts {customer_no, accesstoken}: data.name "" when unknown. */
  "api/v3/method/cek_nama_pln.php": (body, state) => {
    const c = plnCustomer(state, str(body.customer_no));
    if (!userByToken(state, body.accesstoken)) return fail(SESSION, { data: { name: "" } });
    if (!c) return fail("ID pelanggan tidak terdaftar.", { data: { name: "" } });
    return ok({ customer_no: c.customer_no, meter_no: c.meter_no, subscriber_id: c.customer_no, name: c.name,
      segment_power: c.tarif + " / " + c.daya + "VA" });
  },

  /*
   * cekDetailProdukLainnya posts {commands, accountId, accesstoken, buyer_sku_code, customer_no}: a subscriber of
   * the product's brand gets a reff_id (kept for the purchase), name and desc.
   */
  "api/v3/ppob/inquery_produk_lainnya.php": (body, state) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION, { data: { name: "" } });
    const p = state.products.lainnya.find((x) => x.buyer_sku_code === str(body.buyer_sku_code));
    const c = p && state.prepaid_lainnya_customers.find((x) => x.customer_no === str(body.customer_no) && x.brand === p.brand);
    if (!c) return fail("ID pelanggan tidak terdaftar.", { data: { name: "" } });
    const reff_id = newRef("INQ");
    state.prepaid_inquiries.push({ reff_id: reff_id, username: user.username, buyer_sku_code: p.buyer_sku_code, customer_no: c.customer_no });
    return ok({ reff_id: reff_id, customer_no: c.customer_no, buyer_sku_code: p.buyer_sku_code, name: c.name, desc: c.desc });
  },

  "api/v3/ppob/proses_trx_prepaid.php": purchase("prepaid"),
  "api/v3/ppob/proses_trx_produk_lainnya.php": purchase("lainnya"),

  /* DetailTransaksiPrepaid / DetailTransaksiProdukLain post {accountId, ref_id, customer_no, buyer_sku_code, accesstoken}. */
  "api/v3/ppob/cek_status_trx_prepaid.php": statusCheck,
  "api/v3/ppob/cek_status_trx_produk_lain.php": statusCheck,

  /* HistoriTransaksiPrepaid posts {cmd, phone, date_from, date_to (yyyy-MM-dd), accesstoken}: newest first. */
  "api/v3/ppob/history_transaksi_prepaid.php": (body, state) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION);
    const mine = state.transactions.filter((t) => KINDS.includes(t.kind) && t.username === user.username
      && t.customer_no.includes(str(body.phone)));
    const rows = inRange(mine, "date_trx", body)
      .map((t) => Object.fromEntries(["product_name", "price", "customer_no", "status", "ref_id", "buyer_sku_code",
        "message", "rc", "sn", "tele", "wa", "date_trx", "brand", "h2h_name", "laba_upline", "saldo_awal", "saldo_akhir"]
        .map((k) => [k, str(t[k])]).concat([["price_plus_markup", rupiah(t.price_plus_markup)]])));
    return { error: false, history_trx: rows };
  },

  /* postDataFavorite posts {username, accesstoken, password, category, nomor, keterangan, brand}. */
  "api/v3/method/post_simpan_data_favorite.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    const nomor = str(body.nomor).trim();
    if (!nomor) return fail("Nomor tujuan masih kosong.");
    const id = String(state.favourites.reduce((m, f) => Math.max(m, int(f.id)), 0) + 1);
    state.favourites.push({ id: id, account_id: user.accountId, username: user.username, nomor: nomor,
      category: str(body.category), brand: str(body.brand), keterangan: str(body.keterangan) });
    return { error: false, keterangan: "Nomor berhasil disimpan ke favorite." };
  },

  /* ListDataFavorite posts {username, accesstoken, password, category, brand}: the user's rows of the category (and brand). */
  "api/v3/ppob/data_favorite.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    const brand = str(body.brand);
    return ok(state.favourites
      .filter((f) => f.username === user.username && f.category === str(body.category) && (!brand || f.brand === brand))
      .map((f) => ({ id: f.id, account_id: f.account_id, nomor: f.nomor, category: f.category, brand: f.brand, keterangan: f.keterangan })));
  },

  /* postDeleteFavorite posts {username, accesstoken, password, id}. */
  "api/v3/method/post_hapus_data_favorite.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    const i = state.favourites.findIndex((f) => f.id === str(body.id) && f.username === user.username);
    if (i < 0) return fail("Data favorite tidak ditemukan.");
    state.favourites.splice(i, 1);
    return { error: false, keterangan: "Data favorite berhasil dihapus." };
  },

  /* postDataMarkupLabaPerProduk posts {username, accesstoken, password, subtype, cadangan, kode_produk, laba}: boolean status. */
  "api/v3/method/post_edit_markup_laba_perproduk.php": (body, state) => {
    const user = payer(state, body);
    if (!user) return { status: false, keterangan: SESSION };
    if (user.masteradmin !== "yes") return { status: false, keterangan: "Hanya master admin yang bisa mengubah produk." };
    const p = state.products.prepaid.concat(state.products.lainnya).find((x) => x.buyer_sku_code === str(body.kode_produk));
    if (!p) return { status: false, keterangan: "Produk tidak ditemukan." };
    if (!/^\d+$/.test(str(body.laba).trim())) return { status: false, keterangan: "Laba harus berupa angka." };
    p.laba = str(body.laba).trim();
    p.subtype = str(body.subtype) === "Promo" ? "Promo" : "";
    p.cadangan = str(body.cadangan) === "yes" ? "yes" : "";
    return { status: true, keterangan: "Produk berhasil diubah." };
  },
};
