/*
 * The start's endpoints of the backend stand-in (see server.js): log in with an OTP, sign up,
 * password reset, the app PIN, member data, menu, banners, recent prepaid transactions, inbox,
 * downlines, deposit transfer between members and the web session by QR. Codes and PINs go to
 * the outbox. data/start.json holds the menu, banners and inbox (to "" is everyone; paths are
 * on this server) and the tables that fill as the app runs (otps, password_resets, inbox_read
 * "username:id", web_sessions).
 * The histories read where the other areas store: prepaid purchases in state.transactions (kind
 * "prepaid" or "lainnya", routes/prepaid.js), bank transfers in state.bank_transfers (routes/bank.js);
 * a deposit transfer is stored in state.deposit_transfers, with a movement (lib.moveSaldo) for each
 * member, in the shapes routes/bank.js reads.
 */
"use strict";

const crypto = require("crypto");
const { ok, fail, SESSION, str, int, findUser, userBySession, userByToken, newSession, payer, rupiah, moveSaldo, newRef,
  sendWhatsApp, now, inRange, base } = require("../lib");

const code6 = () => String(crypto.randomInt(100000, 1000000));
const downlinesOf = (state, user) => state.users.filter((u) => u.upline === user.username);
const account = (u) => ({ username: u.username, fullname: u.fullname, referral_id: str(u.referral_id), masteradmin: u.masteradmin || "no" });
const signedIn = (state, u) => ({ error: false, accessToken: newSession(state, u), accountId: u.accountId, account: [account(u)] });
const unread = (state, u) =>
  state.inbox.filter((m) => (m.to === "" || m.to === u.username) && !state.inbox_read.includes(u.username + ":" + m.id));

/** True when u is viewer or somewhere below viewer in the upline chain. */
function isUnder(state, u, viewer) {
  for (let x = u, hops = 0; x && hops < 50; x = findUser(state, x.upline), hops++) if (x.username === viewer.username) return true;
  return false;
}

function downlineRow(state, u, all) {
  const own = downlinesOf(state, u).length;
  return {
    total_users: str(all.length),
    total_deposit: rupiah(all.reduce((sum, x) => sum + int(x.saldo), 0)),
    status_count: u.status === "0" ? "0" : "1",
    iduser: str(u.accountId), phone: u.username, nama: str(u.fullname), deposit: rupiah(u.saldo),
    status: u.status === "0" ? "<font color='#E53935'>Nonaktif</font>" : "<font color='#43A047'>Aktif</font>",
    tgl_joint: str(u.created_at).slice(0, 10), keterangan: own + " downline", referral_id: str(u.referral_id),
    text_info: u.upgrade === "1" ? "Akun <b>upgrade</b>" : "Akun reguler",
  };
}

/** {error, history_trx}: the member's stored records, newest first, in the day range, matching the search. */
function history(state, body, records, dateKey, searched, keys, limit) {
  const u = userByToken(state, body.accesstoken);
  if (!u) return fail(SESSION);
  const q = str(body.phone).toLowerCase();
  const mine = records.filter((t) => t.username === u.username && searched.some((k) => str(t[k]).toLowerCase().includes(q)));
  const rows = inRange(mine, dateKey, body).slice(0, limit || undefined);
  return { error: false, history_trx: rows.map((t) => Object.fromEntries(keys.map((k) => [k, str(t[k])]))) };
}

module.exports = {
  /* RestApiService.SignUser: action "get_otp" checks the password and sends a code, "signin" takes it. */
  "api/v3/method/signin.php": (body, state) => {
    const u = findUser(state, body.username);
    if (!u || u.password !== str(body.password)) return fail("Nomor handphone atau password salah!");
    if (u.status === "0") return fail("Akun Anda nonaktif.");
    if (str(body.tokenFcm)) u.token_fcm = str(body.tokenFcm);
    if (body.action === "get_otp") {
      const code = code6();
      state.otps = state.otps.filter((o) => o.username !== u.username).concat({ username: u.username, code: code, at: now() });
      sendWhatsApp(state, u.username, "Kode OTP login " + state.config.nama_perusahaan + ": " + code + ". Jangan berikan kode ini kepada siapa pun.");
      return { error: false, error_description: "", account: [account(u)] };
    }
    if (body.action === "signin") {
      const o = state.otps.find((x) => x.username === u.username && x.code === str(body.code_otp));
      if (!o) return fail("Kode OTP salah! Silahkan cek kode yang terkirim ke WhatsApp Anda.");
      state.otps = state.otps.filter((x) => x !== o);
      return signedIn(state, u);
    }
    return fail("Permintaan tidak dikenal.");
  },

  /* RestApiService.SignUpUser: a new member (no PIN yet) under the upline whose referral code is given. */
  "api/v3/method/signup.php": (body, state) => {
    const username = str(body.username).trim();
    if (!username || !str(body.fullname) || !str(body.password)) return fail("Nomor handphone, nama lengkap, dan password wajib di isi!");
    if (findUser(state, username)) return fail("Nomor handphone sudah terdaftar!");
    let upline = "";
    if (str(body.referral_id)) {
      const up = state.users.find((u) => u.referral_id === str(body.referral_id));
      if (!up) return fail("Kode referral tidak ditemukan!");
      upline = up.username;
    }
    const id = str(Math.max(0, ...state.users.map((u) => int(u.accountId))) + 1);
    const u = {
      accountId: id, username: username, fullname: str(body.fullname), password: str(body.password), pin: "",
      email: str(body.email), address: str(body.address), city: str(body.city), masteradmin: "no", upgrade: "0",
      bisasetinglabadownline: "", status: "1", status_lock: "no", type_account: str(body.type_account) || "1", saldo: 0, bonus: 0,
      referral_id: state.config.awalankodereferral + id.padStart(4, "0"), upline: upline, token_fcm: "",
      android_id: str(body.android_id), foto: "", created_at: now(),
    };
    state.users.push(u);
    return signedIn(state, u);
  },

  /* ResetPasswordActivity: a code and a key for a registered number, then the new password. */
  "api/v3/ppob/request_otp.php": (body, state) => {
    const u = findUser(state, body.phone);
    if (body.cmd === "request_otp") {
      if (!u) return fail("Phone tidak terdaftar!");
      const reset = { username: u.username, otp: code6(), key: crypto.randomBytes(12).toString("hex") };
      state.password_resets = state.password_resets.filter((r) => r.username !== u.username).concat(reset);
      sendWhatsApp(state, u.username, "Kode OTP reset password: " + reset.otp);
      return { error: false, key_reset_password: reset.key };
    }
    if (body.cmd === "update_password") {
      const r = u && state.password_resets.find((x) => x.username === u.username && x.otp === str(body.otp) && x.key === str(body.key_pass));
      if (!r || !str(body.newpass)) return fail("Kode OTP salah!");
      u.password = str(body.newpass);
      state.password_resets = state.password_resets.filter((x) => x !== r);
      return { error: false, key_reset_password: r.key };
    }
    return undefined;
  },

  /* SetPinLock and pinLockApp: pintrx echoes the PIN when it is set or right; reset_pin sends a new one. */
  "api/v3/ppob/update_pin_security.php": (body, state) => {
    const u = userByToken(state, body.accesstoken);
    if (!u) return fail(SESSION);
    const pin = str(body.pin);
    if (body.cmd === "create_pin") {
      if (!/^\d{6}$/.test(pin)) return fail("Pin harus 6 digit angka.");
      u.pin = pin;
      u.status_lock = "yes";
      return { error: false, pintrx: pin };
    }
    if (body.cmd === "cek_pin") return { error: false, pintrx: pin !== "" && pin === u.pin ? pin : "" };
    if (body.cmd === "reset_pin") {
      u.pin = code6();
      sendWhatsApp(state, u.username, "Pin app baru Anda: " + u.pin + ". Silahkan ubah di menu akun.");
      return { error: false, pintrx: "true" };
    }
    return fail("Permintaan tidak dikenal.");
  },

  /* The feature menu (SplashScreen saves it whole, with or without a session). */
  "api/v3/ppob/menu_fitur.php": (body, state, req) => ({
    error: false,
    menu_section: state.menu_sections.map((s) => ({
      section_id: s.section_id, section_name: s.section_name,
      menu_fitur: state.menu_fitur.filter((f) => f.section_id === s.section_id)
        .map((f) => Object.assign({}, f, { link_url: f.link_url && base(req) + f.link_url })),
    })),
  }),

  "api/v3/ppob/list_data_banner.php": (body, state, req) => {
    if (!userByToken(state, body.accesstoken)) return fail(SESSION);
    return { error: false, data_banner: state.banners.map((b) => ({ image: base(req) + b.image, judul: b.judul, pesan: b.pesan, link: b.link && base(req) + b.link })) };
  },

  /* LoadSaldoUser: the member, the company settings (config), the unread inbox count; a deactivated member gets status "0". */
  "api/v3/method/data_user.php": (body, state) => {
    const s = state.sessions.find((x) => x.username === str(body.username) && x.accesstoken === str(body.accesstoken));
    const u = s && findUser(state, s.username);
    if (!u) return fail(SESSION);
    if (str(body.token_fcm)) u.token_fcm = str(body.token_fcm);
    return Object.assign({}, state.config, {
      error: false, bisasetinglabadownline: str(u.bisasetinglabadownline), saldo: int(u.saldo), bonus: int(u.bonus),
      status: str(u.status), fullname: str(u.fullname), address: str(u.address), email: str(u.email),
      status_lock: str(u.status_lock), total_downline: str(downlinesOf(state, u).length), masteradmin: u.masteradmin || "no",
      upgrade: str(u.upgrade), jumlah_inbox: str(unread(state, u).length),
    });
  },

  /*
   * The dashboard's recent prepaid transactions (the last ten) of the member between date_from and date_to; price
   * is what the member paid (price_plus_markup), as the prepaid history shows it.
   */
  "api/v3/ppob/history_transaksi_prepaid_dashboard.php": (body, state) =>
    history(state, body, state.transactions.filter((t) => t.kind === "prepaid" || t.kind === "lainnya")
      .map((t) => Object.assign({}, t, { price: t.price_plus_markup })), "date_trx", ["customer_no"], ["product_name", "price", "customer_no", "status", "ref_id",
      "buyer_sku_code", "message", "rc", "sn", "tele", "wa", "date_trx", "brand", "h2h_name", "laba_upline", "saldo_awal",
      "saldo_akhir"], 10),

  /* HistoriTransaksiBank: the member's bank transfers between the dates, searched by account number or name. */
  "api/v3/ppob/history_transaksi_bank.php": (body, state) =>
    history(state, body, state.bank_transfers.map((t) => Object.assign({ price: t.amount + t.fee, message: t.remark }, t)), "timestamp", ["account_number", "account_name"], ["bank_name", "amount", "account_number",
      "status", "ref_id", "account_name", "bank_code", "message", "price", "timestamp", "flip_id"]),

  /* MainInbox: the member's messages, newest first; listing them marks them read. */
  "api/v3/ppob/inbox.php": (body, state) => {
    const u = userBySession(state, body);
    if (!u) return fail(SESSION);
    const mine = state.inbox.filter((m) => m.to === "" || m.to === u.username).sort((a, b) => b.tanggal.localeCompare(a.tanggal));
    const rows = mine.map((m) => ({
      id: m.id, judul: m.judul, pesan: m.pesan, tanggal: m.tanggal, type: m.type,
      status: state.inbox_read.includes(u.username + ":" + m.id) ? "1" : "0",
    }));
    for (const m of mine) if (!state.inbox_read.includes(u.username + ":" + m.id)) state.inbox_read.push(u.username + ":" + m.id);
    return { error: false, data_inbox: rows };
  },

  /* ListDataDownline and TransferDeposit: the downlines of user_id (the member or one below), searched by number or name. */
  "api/v3/ppob/list_data_downline.php": (body, state) => {
    const viewer = userByToken(state, body.accesstoken);
    if (!viewer) return fail(SESSION);
    const target = state.users.find((u) => str(u.accountId) === str(body.user_id)) || viewer;
    if (!isUnder(state, target, viewer)) return fail("Data downline tidak ditemukan.");
    const all = downlinesOf(state, target);
    const q = str(body.phone).toLowerCase();
    const rows = all.filter((u) => u.username.includes(q) || str(u.fullname).toLowerCase().includes(q));
    return { error: false, data_downline: rows.map((u) => downlineRow(state, u, all)) };
  },

  "api/v3/ppob/cek_data_downline.php": (body, state) => {
    const viewer = userByToken(state, body.accesstoken);
    if (!viewer) return fail(SESSION);
    const u = state.users.find((x) => str(x.accountId) === str(body.user_id));
    if (!u || u === viewer || !isUnder(state, u, viewer)) return fail("Data downline tidak ditemukan.");
    const row = downlineRow(state, u, downlinesOf(state, findUser(state, u.upline)));
    return Object.assign({ error: false, total_downline: str(downlinesOf(state, u).length) }, row);
  },

  /* TransferDeposit: the name of the member who owns a number. */
  "api/v3/ppob/cek_data_akun.php": (body, state) => {
    if (body.cmd !== "cek_nama") return undefined;
    const me = userBySession(state, body);
    if (!me) return fail(SESSION);
    const u = findUser(state, body.phone);
    if (!u || u.status === "0") return fail("Nomor tujuan tidak terdaftar!");
    if (u === me) return fail("Tidak bisa transfer ke nomor sendiri!");
    return { error: false, nama: u.fullname };
  },

  /* RestApiService.ProsesTrxTransferDeposit: moves jumlah from the member's balance to the recipient's. */
  "api/v3/ppob/transfer_deposit.php": (body, state) => {
    const me = payer(state, body);
    if (!me) return fail(SESSION);
    const to = findUser(state, body.phone);
    const amount = int(body.jumlah);
    if (!to || to.status === "0") return fail("Nomor tujuan tidak terdaftar!");
    if (to === me) return fail("Tidak bisa transfer ke nomor sendiri!");
    if (amount <= 0) return fail("Jumlah transfer tidak valid!");
    if (int(me.saldo) < amount) return fail("Maaf! Sisa saldo Anda tidak cukup.");
    const t = {
      ref_id: newRef("TD"), from: me.username, from_name: me.fullname,
      to: to.username, to_name: to.fullname, amount: amount, status: "success", created_at: now(),
    };
    state.deposit_transfers.push(t);
    moveSaldo(state, me, -amount, "Transfer deposit ke " + to.fullname, t.ref_id, "transfer_deposit");
    moveSaldo(state, to, amount, "Transfer deposit dari " + me.fullname, t.ref_id, "transfer_deposit");
    return { error: false, error_description: "", ref_id: t.ref_id, account_number: to.username, recipient_name: to.fullname,
      amount: amount, timestamp: t.created_at, status: "Sukses",
      message: "Transfer deposit " + rupiah(amount) + " ke " + to.fullname + " (" + to.username + ") berhasil." };
  },

  /* postDataSession: a scanned web-login key, signed in as the member. */
  "api/v3/method/post_new_session.php": (body, state) => {
    const u = userBySession(state, body);
    if (!u) return fail(SESSION);
    if (str(body.key).length <= 20) return fail("Kode QR tidak dikenal.");
    state.web_sessions.push({ key: str(body.key), username: u.username, at: now() });
    return ok([], { message: "Silahkan tunggu proses login..." });
  },
};
