/*
 * Profile endpoints of the backend stand-in (see server.js): edit profile, the eKYC photos and
 * KYC form with the form's region lists, the app settings and report (master admin), the
 * downline markup per category, bonus withdrawal, product count and sync, and the privacy and
 * about pages. Starting data: data/profile.json.
 *
 * The app's post* classes read {error, keterangan}; error false is success.
 */
"use strict";

const fs = require("fs");
const path = require("path");
const { ok, fail, SESSION, str, int, userBySession, rupiah, markupRow, moveSaldo, newRef, now } = require("../lib");

const REGIONS = "api/v3/data_indonesia_json/";
const KYC_TEXT = ["namatoko", "namaktp", "ibukandung", "provinsi", "kabupaten", "kecamatan", "kelurahan", "alamatktp", "tgllahir", "jeniskelamin"];
const KYC_PHOTOS = { selfie: "selfie", ktp: "KTP", selfiektp: "selfie dengan KTP" };

/* a value the app sends for "not given": absent, empty, the text "null", or a spinner's "Pilih ..." */
const blank = (v) => ["", "null"].includes(str(v).trim()) || /^Pilih /.test(str(v));

function admin(state, body) {
  const user = userBySession(state, body);
  return user && user.masteradmin === "yes" ? user : null;
}

const routes = {
  /* postDataEditProfile: {fullname, email, address, image}; image is base64 JPEG or "" (keep the photo) */
  "api/v3/method/post_edit_profile.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    if (blank(body.fullname)) return fail("Nama lengkap wajib diisi.");
    user.fullname = str(body.fullname).trim();
    user.email = str(body.email).trim();
    user.address = str(body.address).trim();
    const image = str(body.image).replace(/\s/g, "");
    if (image) {
      user.foto = user.username + ".jpg";
      state.profile_photos[user.foto] = image;
    }
    return { error: false, keterangan: "Profil berhasil disimpan.", fullname: user.fullname, email: user.email, address: user.address };
  },

  /*
   * postDataKyc: one photo at a time from the upgrade screen (the others "null", the text ""),
   * or the KYC form's text (photos "null"). The form needs every field and the selfie and KTP
   * photos already sent; it puts the account in verification (upgrade "2").
   */
  "api/v3/method/post_kyc.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    let kyc = state.kyc.find((k) => k.username === user.username);
    const photos = Object.keys(KYC_PHOTOS).filter((k) => !blank(body[k]));
    if (KYC_TEXT.every((k) => str(body[k]) === "")) {
      if (!photos.length) return fail("Foto tidak ada.");
      if (!kyc) state.kyc.push((kyc = { username: user.username, status: "draft" }));
      for (const k of photos) kyc[k] = str(body[k]).replace(/\s/g, "");
      kyc.updated_at = now();
      return { error: false, keterangan: "Foto " + photos.map((k) => KYC_PHOTOS[k]).join(", ") + " berhasil diunggah." };
    }
    const missing = KYC_TEXT.filter((k) => blank(body[k]));
    if (missing.length) return fail("Lengkapi data: " + missing.join(", ") + ".");
    if (!kyc || !kyc.selfie || !kyc.ktp) return fail("Unggah foto selfie dan KTP terlebih dahulu.");
    for (const k of KYC_TEXT) kyc[k] = str(body[k]).trim();
    kyc.status = "proses";
    kyc.updated_at = now();
    user.upgrade = "2";
    return { error: false, keterangan: "Data upgrade terkirim dan sedang diverifikasi." };
  },

  /* FormKyc: GET the provinces; the lower levels are registered per parent id below */
  [REGIONS + "provinsi.json"]: (body, state) => state.regions.provinsi,
  [REGIONS + "blank.json"]: () => [],

  /* MyConfigActivity: the editable settings {name, label, value} */
  "api/v3/method/list_edit_config.php": (body, state) => {
    if (!admin(state, body)) return fail("Hanya untuk master admin.");
    return ok(Object.entries(state.config_labels).map(([name, label]) => ({ name, label, value: str(state.config[name]) })));
  },

  /* postDataConfig: {name, label, value} */
  "api/v3/method/post_edit_config.php": (body, state) => {
    if (!admin(state, body)) return fail("Hanya untuk master admin.");
    const label = state.config_labels[str(body.name)];
    if (!label) return fail("Konfigurasi tidak dikenal.");
    state.config[str(body.name)] = str(body.value);
    return { error: false, keterangan: label + " berhasil disimpan." };
  },

  /* MyProductCategoryActivity: each category with the markup the user adds for downlines {category, laba} */
  "api/v3/method/list_produk_edit_markup.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    return ok(state.markup_categories.map((c) => {
      const m = markupRow(state, user.username, c);
      return { category: c, laba: str(m ? int(m.price_markup) : 0) };
    }));
  },

  /* postDataMarkupProduk: {category, markup}; answers the stored laba either way */
  "api/v3/method/post_edit_markup_produk_downline.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    const category = str(body.category);
    let m = markupRow(state, user.username, category);
    const laba = str(m ? int(m.price_markup) : 0);
    if (user.bisasetinglabadownline !== "masteragen" || user.upgrade !== "1") return fail("Akun Anda tidak bisa mengatur laba downline.", { laba });
    if (!state.markup_categories.includes(category)) return fail("Kategori tidak dikenal.", { laba });
    if (!/^\d+$/.test(str(body.markup).trim())) return fail("Laba harus berupa angka.", { laba });
    if (!m) state.markups.push((m = { owner: user.username, category }));
    m.price_markup = int(body.markup);
    return { error: false, keterangan: "Laba produk " + category + " disimpan.", laba: str(m.price_markup) };
  },

  /* postTukarBonus: the whole bonus goes to the deposit balance */
  "api/v3/method/post_tukar_bonus.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    const bonus = int(user.bonus);
    if (bonus <= 0) return fail("Bonus Anda belum ada.");
    const w = { ref_id: newRef("BNS"), username: user.username, amount: bonus, created_at: now() };
    moveSaldo(state, user, bonus, "Tukar bonus ke saldo deposit", w.ref_id, "bonus");
    user.bonus = 0;
    state.bonus_withdrawals.push(w);
    return { error: false, keterangan: "Bonus " + rupiah(bonus) + " masuk ke saldo deposit." };
  },

  /* LoadJumlahProdukDigiflaz {act:"statistikproduk"}; DataLaporan {act:"laporan"} (master admin) */
  "api/v3/ppob/statistik.php": (body, state) => {
    const act = str(body.act);
    if (act !== "statistikproduk" && act !== "laporan") return undefined;
    if (!admin(state, body)) return fail("Hanya untuk master admin.");
    if (act === "statistikproduk") {
      return { error: false, jumlah_produk_prepaid: str(state.products.prepaid.length), jumlah_produk_pasca: str(state.products.pasca.length) };
    }
    const sum = (k) => str(state.users.reduce((a, u) => a + int(u[k]), 0));
    return {
      error: false,
      jumlah_user: str(state.users.length),
      jumlah_user_upgrade: str(state.users.filter((u) => u.upgrade === "1").length),
      total_saldo: sum("saldo"),
      total_bonus: sum("bonus"),
      jumlah_transaksi: str(state.transactions.length),
    };
  },

  /* postUpdateProdukDigiFlazz {cmd:"update", type:"prepaid"|"pasca"}: shares the URL of the price lists */
  "api/v3/ppob/data_produk.php": (body, state) => {
    if (str(body.cmd) !== "update") return undefined;
    if (!admin(state, body)) return fail("Hanya untuk master admin.");
    const type = str(body.type);
    if (!["prepaid", "pasca"].includes(type)) return fail("Jenis produk tidak dikenal.");
    const count = state.products[type].length;
    state.product_syncs.push({ type, count, at: now() });
    return { error: false, keterangan: "Update produk " + type + " selesai: " + count + " produk." };
  },

  /* LandingPageNews: webview/pages.php?id=1 (privacy), 2 (about) or 3 (promo, the dashboard's banner and tile), an HTML page */
  "webview/pages.php": (body, state) => {
    const page = state.pages[str(body.id)];
    if (!page) return "<html><body><p>Halaman tidak ditemukan.</p></body></html>";
    return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + page.title + "</h3><p>" + page.body +
      "</p><p>" + str(state.config.nama_perusahaan) + "</p></body></html>";
  },
};

/* the lower region levels: kabupaten/<provinsi id>.json and so on, plus <level>/0.json ("Pilih ...") */
const regions = JSON.parse(fs.readFileSync(path.join(__dirname, "..", "data", "profile.json"), "utf8")).regions;
for (const level of ["kabupaten", "kecamatan", "kelurahan"]) {
  for (const id of ["0", ...Object.keys(regions[level])]) {
    routes[REGIONS + level + "/" + id + ".json"] = (body, state) => state.regions[level][id] || [];
  }
}

module.exports = routes;
