/*
 * Postpaid endpoints of the backend stand-in (see server.js): bill check, payment, status,
 * history and the master admin's fee edit of ppob/FormOrderProdukPpobPasca, CheckOutPasca,
 * DetailTransaksiPasca, HistoriTransaksiPasca and app/postDataMarkupLabaPerProdukPasca.
 *
 * A bill is a row of pasca_bills (data/postpaid.json) for the product and customer number; a number
 * with no row is unknown, and a row with paid_ref has no bill left. For product p:
 *   selling_price = tagihan + p.admin   (what the customer owes)
 *   price         = selling_price - p.laba   (what the member pays; laba is the member's fee)
 * A payment takes price + the markup that the member's upline set for the brand from the
 * balance, stores the transaction (kind "pasca") and sets the bill's paid_ref.
 */
"use strict";

const { ok, fail, SESSION, str, int, userBySession, userByToken, payer, rupiah, markupOf, moveSaldo, newRef, now, inRange } =
  require("../lib");

function productOf(state, sku) {
  return state.products.pasca.find((p) => p.buyer_sku_code === str(sku)) || null;
}

/** The bill of this number as the check answers it: null when unknown, {paid:true} when already paid. */
function billOf(state, product, no) {
  const row = state.pasca_bills.find((b) => b.buyer_sku_code === product.buyer_sku_code && b.customer_no === no);
  if (!row) return null;
  if (row.paid_ref) return { paid: true };
  const selling_price = int(row.tagihan) + int(product.admin);
  return {
    customer_no: no, customer_name: row.customer_name, tagihan: int(row.tagihan),
    admin: int(product.admin), selling_price: selling_price, price: selling_price - int(product.laba),
  };
}

function receipt(t) {
  return [
    "STRUK PEMBAYARAN " + t.product_name, "TANGGAL : " + t.date_trx, "REF     : " + t.ref_id,
    "ID PEL  : " + t.customer_no, "NAMA    : " + t.customer_name, "TAGIHAN : " + rupiah(t.tagihan),
    "ADMIN   : " + rupiah(t.admin), "TOTAL   : " + rupiah(t.selling_price + t.markup), "SN      : " + t.sn,
  ].join("\n");
}

module.exports = {
  /* FormOrderProdukPpobPasca.cekTagihan: {username, accesstoken, password, buyer_sku_code, product_name, brand, customer_no} */
  "api/v3/ppob/cek_data_tagihan_pasca.php": (body, state) => {
    if (!userBySession(state, body)) return fail(SESSION);
    const product = productOf(state, body.buyer_sku_code);
    if (!product || !product.buyer_product_status || !product.seller_product_status) return fail("Produk sedang gangguan.");
    const bill = billOf(state, product, str(body.customer_no));
    if (!bill) return fail("ID pelanggan tidak terdaftar.", { data: { customer_name: "" } });
    if (bill.paid) return fail("Tagihan sudah dibayar.", { data: { customer_name: "" } });
    return ok(Object.assign({ buyer_sku_code: product.buyer_sku_code }, bill));
  },

  /* RestApiService.ProsesTrxPasca: {accountid, accesstoken, username, password, max_price, product_code, customer_no, brand} */
  "api/v3/ppob/proses_trx_pasca.php": (body, state) => {
    const user = payer(state, body);
    if (!user) return fail(SESSION);
    const product = productOf(state, body.product_code);
    if (!product || !product.buyer_product_status || !product.seller_product_status) return fail("Produk sedang gangguan.");
    const bill = billOf(state, product, str(body.customer_no));
    if (!bill) return fail("ID pelanggan tidak terdaftar.");
    if (bill.paid) return fail("Tagihan sudah dibayar.");
    const markup = markupOf(state, user, product.brand);
    if (int(user.saldo) < bill.price + markup) return fail("Saldo Anda tidak cukup untuk membayar tagihan ini.");
    const ref = newRef("PSC");
    moveSaldo(state, user, -(bill.price + markup), "Bayar " + product.product_name + " " + bill.customer_no, ref, "pasca");
    const t = Object.assign({
      kind: "pasca", ref_id: ref, username: user.username, buyer_sku_code: product.buyer_sku_code,
      product_name: product.product_name, brand: product.brand, markup: markup, status: "Sukses",
      sn: "SN" + ref.slice(3), message: "Pembayaran tagihan berhasil", date_trx: now(),
    }, bill);
    state.transactions.push(t);
    state.pasca_bills.find((b) => b.buyer_sku_code === t.buyer_sku_code && b.customer_no === t.customer_no).paid_ref = ref;
    return {
      error: false, date_trx: t.date_trx,
      response: [{ data: {
        ref_id: t.ref_id, customer_no: t.customer_no, buyer_sku_code: t.buyer_sku_code, message: t.message,
        status: t.status, rc: "00", sn: t.sn, tele: state.config.cstele, wa: state.config.cswa, price: t.price,
      } }],
    };
  },

  /* DetailTransaksiPasca.dataProduk: {accountId, ref_id, customer_no, buyer_sku_code, accesstoken} */
  "api/v3/ppob/cek_status_trx_pasca.php": (body, state) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION);
    const t = state.transactions.find((x) => x.kind === "pasca" && x.ref_id === str(body.ref_id) && x.username === user.username);
    if (!t) return fail("Transaksi tidak ditemukan.");
    return {
      error: false, status_no_html: t.status, status: "<b>" + t.status + "</b>", sn: t.sn, date_trx: t.date_trx,
      message: t.message, product_name: t.product_name, referensi: t.ref_id, customer_no_id: t.customer_no,
      customer_name: t.customer_name, admin_bank: str(t.admin), serial_number: t.sn,
      keterangan: "Tagihan " + rupiah(t.tagihan) + "<br>Admin " + rupiah(t.admin),
      harga: str(t.selling_price + t.markup), text_cetak_struk: receipt(t),
    };
  },

  /* HistoriTransaksiPasca: {username, accesstoken, date_from, date_to} (yyyy-MM-dd, both included); newest first */
  "api/v3/ppob/history_transaksi_pasca.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    const rows = inRange(state.transactions.filter((t) => t.kind === "pasca" && t.username === user.username), "date_trx", body)
      .map((t) => ({
        ref_id: t.ref_id, customer_no: t.customer_no, customer_name: t.customer_name, buyer_sku_code: t.buyer_sku_code,
        product_name: t.product_name, brand: t.brand, status: t.status, sn: t.sn, price: t.price + t.markup, date_trx: t.date_trx,
      }));
    return { error: false, history_trx: rows };
  },

  /* postDataMarkupLabaPerProdukPasca: {username, accesstoken, password, kode_produk, laba}; master admin only */
  "api/v3/method/post_edit_markup_laba_perproduk_pasca.php": (body, state) => {
    const user = payer(state, body);
    if (!user) return { status: false, keterangan: SESSION };
    if (user.masteradmin !== "yes") return { status: false, keterangan: "Hanya master admin yang bisa mengubah fee." };
    const product = productOf(state, body.kode_produk);
    if (!product) return { status: false, keterangan: "Produk tidak ditemukan." };
    const laba = str(body.laba).trim();
    if (!/^\d+$/.test(laba) || int(laba) > int(product.commission)) {
      return { status: false, keterangan: "Fee harus angka 0 sampai fee h2h " + rupiah(product.commission) + "." };
    }
    product.laba = str(int(laba));
    return { status: true, keterangan: "Fee " + product.product_name + " tersimpan." };
  },
};
