/*
 * Bank transfer and deposit endpoints of the backend stand-in (see server.js). Tables, from
 * data/bank.json:
 *   bank_accounts      accounts the holder lookup knows {bank_code, account_number, name}
 *   bank_inquiries     lookups made {ref1, ref2, username, bank_code, account_number, name, nominal}
 *   bank_transfers     transfers {ref_id, flip_id, username, bank_code, bank_name, account_number,
 *                      account_name, amount, fee, remark, status PENDING|SUCCESS, serial_number, timestamp}
 *   deposit_methods    payment methods of a deposit top-up (DataPembayaranBankModel's keys, plus
 *                      keterangan: instructions with the placeholders kodepembayarannya, jumlahnya)
 *   deposits           top-up requests {ref_id, username, bank_name, kode_produk, mode, account_number,
 *                      account_name, jumlah, fee, amount, status pending|success|cancel, created_at, expires_at}
 *   deposit_transfers  transfers between members {ref_id, from, from_name, to, to_name, amount, status, created_at}
 *   mutasi_saldo       balance movements {id, username, amount, mutasi debit|credit, keterangan, ref_id, type, dates}
 *   bonus_level        bonuses per level {username, trx_id, level, bonus, category, dates, bonus_awal, bonus_akhir, status}
 * Every route that changes a balance adds its mutasi_saldo row through lib.moveSaldo; the deposit
 * transfer between members (routes/start.js) pushes to deposit_transfers in this shape.
 */
"use strict";

const { ok, fail, SESSION, str, int, findUser, userBySession, userByToken, payer, rupiah, markupOf, moveSaldo, newRef, now, inRange,
  base } = require("../lib");

function statusHtml(s) {
  const color = { success: "#388E3C", credit: "#388E3C", cancel: "#D32F2F", debit: "#D32F2F" }[str(s).toLowerCase()] || "#F57C00";
  return '<font color="' + color + '">' + str(s).toUpperCase() + "</font>";
}

/** A URL on this server as the app reached it. */
function here(req, path) {
  return base(req) + "api/v3/" + path;
}

/** For a QRIS request the account number is the QR image. */
function depositAccount(req, d) {
  return d.mode === "qris" ? here(req, "images/qris/" + d.ref_id + ".png") : d.account_number;
}

/** The whole milliseconds left to pay a top-up request; a pending one whose time has run out is cancelled. */
function depositLeft(d) {
  const left = Date.parse(d.expires_at.replace(" ", "T")) - Date.now();
  if (d.status === "pending" && left <= 0) d.status = "cancel";
  return left;
}

function depositMessage(d) {
  if (d.status === "success") return "Deposit " + rupiah(d.jumlah) + " sudah masuk ke saldo Anda.";
  if (d.status === "cancel") return "Permintaan deposit dibatalkan.";
  return "Bayar " + rupiah(d.amount) + " ke " + d.bank_name.toUpperCase() + " sebelum " + d.expires_at + ".";
}

module.exports = {
  /* FormTransferBank: the holder of an account. An unknown account answers an empty nama_pelanggan. */
  "api/v3/ppob/cek_data_bank.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    const bank = state.banks.find((b) => b.bank_code === str(body.bank_code) && str(b.status) !== "0");
    const account = state.bank_accounts.find(
      (a) => bank && a.bank_code === bank.bank_code && a.account_number === str(body.account_number)
    );
    if (!account) return fail("Rekening tidak ditemukan.", { data: { nama_pelanggan: "" } });
    const q = {
      ref1: newRef("INQ"), ref2: account.account_number, username: user.username,
      bank_code: bank.bank_code, account_number: account.account_number, name: account.name, nominal: int(body.nominal),
    };
    state.bank_inquiries.push(q);
    return ok({ nama_pelanggan: q.name, nama_bank: bank.name, kode_bank: bank.bank_code, nominal: q.nominal, ref1: q.ref1, ref2: q.ref2 });
  },

  /*
   * CheckOutTransfer (RestApiService.ProsesTrxTransferBank): the transfer of a looked-up account.
   * The balance goes down by the amount plus the bank's fee and the upline's "bank" markup; the
   * lookup is used up.
   */
  "api/v3/ppob/proses_trx_transfer_bank.php": (body, state) => {
    const user = payer(state, body);
    if (!user) return fail(SESSION);
    const q = state.bank_inquiries.find((x) => x.ref1 === str(body.ref1) && x.username === user.username);
    if (!q || q.bank_code !== str(body.kodebank) || q.account_number !== str(body.nomortujuan)) {
      return fail("Silahkan cek ulang rekening tujuan.");
    }
    const bank = state.banks.find((b) => b.bank_code === q.bank_code);
    const amount = int(body.jumlah);
    if (amount <= 0) return fail("Jumlah transfer tidak valid.");
    const fee = int(bank.fee) + markupOf(state, user, "bank");
    if (user.saldo < amount + fee) return fail("Maaf! Sisa saldo Anda tidak cukup untuk melakukan transfer.");
    const t = {
      ref_id: newRef("TRB"), flip_id: String(700001 + state.bank_transfers.length),
      username: user.username, bank_code: bank.bank_code, bank_name: bank.name, account_number: q.account_number,
      account_name: q.name, amount: amount, fee: fee, remark: str(body.berita), status: "PENDING", serial_number: "",
      timestamp: now(),
    };
    state.bank_transfers.push(t);
    state.bank_inquiries.splice(state.bank_inquiries.indexOf(q), 1);
    moveSaldo(state, user, -(amount + fee), "Transfer ke " + t.bank_name + " " + t.account_number + " a.n. " + t.account_name,
      t.ref_id, "transfer_bank");
    return {
      error: false, amount: amount, fee: fee, flip_id: t.flip_id, timestamp: t.timestamp, ref_id: t.ref_id,
      account_number: t.account_number, account_name: t.account_name, bank_code: t.bank_code, status: t.status,
    };
  },

  /*
   * DetailTransaksiTransferBank: the stored transfer and its receipt. The stand-in has no bank to
   * wait for, so a pending transfer is completed when its status is next asked for.
   */
  "api/v3/ppob/cek_status_trx_transfer_bank.php": (body, state) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION);
    const t = state.bank_transfers.find((x) => x.ref_id === str(body.ref_id) && x.username === user.username);
    if (!t) return fail("Transaksi tidak ditemukan.");
    if (t.status === "PENDING") {
      t.status = "SUCCESS";
      t.serial_number = "SN" + t.flip_id + t.account_number.slice(-4);
    }
    const lines = [
      state.config.nama_perusahaan, "STRUK TRANSFER BANK", "TANGGAL: " + t.timestamp, "REF: " + t.ref_id,
      "BANK: " + t.bank_name, "REKENING: " + t.account_number, "ATAS NAMA: " + t.account_name,
      "NOMINAL: " + rupiah(t.amount), "ADMIN: " + rupiah(t.fee), "TOTAL: " + rupiah(t.amount + t.fee), "SN: " + t.serial_number,
    ];
    return {
      error: false, status: statusHtml(t.status), status_no_html: t.status.toLowerCase(),
      message: "Transfer " + rupiah(t.amount) + " ke " + t.bank_name + " " + t.account_number + " a.n. " + t.account_name + " berhasil.",
      tanggal: t.timestamp, referensi: t.ref_id, bank_code: t.bank_code, nama_bank: t.bank_name, rekening: t.account_number,
      atas_nama: t.account_name, nominal: rupiah(t.amount), admin: rupiah(t.fee), harga: rupiah(t.amount + t.fee),
      serial_number: t.serial_number, h2h_name: state.config.nama_perusahaan, text_cetak_struk: lines.join("\n"),
    };
  },

  /* TopupDeposit: the active payment methods, rows in DataPembayaranBankModel's keys. */
  "api/v3/ppob/data_pembayaran_bank_deposit.php": (body, state, req) => {
    if (!userBySession(state, body)) return fail(SESSION);
    return ok(
      state.deposit_methods.filter((m) => str(m.status) !== "0").map((m) => ({
        id: m.id, bank_name: m.bank_name, bank_number: m.bank_number, bank_holder: m.bank_holder,
        minimal_deposit: m.minimal_deposit, fee: m.fee, status: m.status, kode_produk: m.kode_produk, mode: m.mode,
        label: m.label, link_img: here(req, "logo_bank/" + m.bank_name + ".png"),
      }))
    );
  },

  /*
   * CheckOutDeposit (RestApiService.ProsesTrxDeposit): stores a top-up request to be paid within
   * deposit_window_minutes. The fee is the method's: under 100 a percentage of the amount.
   */
  "api/v3/ppob/proses_trx_deposit.php": (body, state, req) => {
    const user = payer(state, body);
    if (!user) return fail(SESSION);
    const m = state.deposit_methods.find((x) => x.kode_produk === str(body.kode_produk) && str(x.status) !== "0");
    if (!m) return fail("Metode pembayaran tidak tersedia.");
    const jumlah = int(body.jumlah);
    if (jumlah < int(m.minimal_deposit)) return fail("Minimal deposit " + rupiah(m.minimal_deposit) + ".");
    const rate = parseFloat(m.fee) || 0;
    const fee = Math.round(rate < 100 ? (jumlah * rate) / 100 : rate);
    const d = {
      ref_id: newRef("DEP"), username: user.username, bank_name: m.bank_name, kode_produk: m.kode_produk,
      mode: m.mode, account_number: m.bank_number, account_name: m.bank_holder, jumlah: jumlah, fee: fee,
      amount: jumlah + fee, status: "pending", created_at: now(),
      expires_at: now(new Date(Date.now() + state.deposit_window_minutes * 60000)),
    };
    state.deposits.push(d);
    return {
      error: false, amount: d.amount, timestamp: d.created_at, ref_id: d.ref_id, status: statusHtml(d.status),
      account_name: d.account_name, account_number: depositAccount(req, d),
    };
  },

  /*
   * DetailTransaksiDeposit: the stored request. act "cancel" cancels a pending one, as does its
   * time running out; sisa_waktu is the whole minutes left to pay.
   */
  "api/v3/ppob/cek_status_trx_deposit.php": (body, state, req) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION);
    const d = state.deposits.find((x) => x.ref_id === str(body.ref_id) && x.username === user.username);
    if (!d) return fail("Transaksi tidak ditemukan.");
    const left = depositLeft(d);
    if (d.status === "pending" && str(body.act) === "cancel") d.status = "cancel";
    const m = state.deposit_methods.find((x) => x.kode_produk === d.kode_produk) || {};
    return {
      error: false, status_no_html: d.status, status: statusHtml(d.status), bank_name: d.bank_name,
      message: depositMessage(d), sisa_waktu: String(d.status === "pending" ? Math.round(left / 60000) : 0),
      batas_waktu: d.expires_at, keterangan: str(m.keterangan), account_number: depositAccount(req, d),
      amount: rupiah(d.amount), recipient_name: d.account_name, link_img: here(req, "logo_bank/" + d.bank_name + ".png"),
    };
  },

  /*
   * POST /__pay {ref_id}: the bank's or QRIS's side of a top-up, which the real backend hears from them. The
   * pending request is paid and its amount credited to the member's balance; an expired, cancelled or paid one
   * is refused.
   */
  "__pay": (body, state, req) => {
    if (req.method !== "POST") return undefined;
    const d = state.deposits.find((x) => x.ref_id === str(body.ref_id));
    if (!d) return fail("Transaksi tidak ditemukan.");
    depositLeft(d);
    if (d.status !== "pending") return fail(depositMessage(d));
    d.status = "success";
    moveSaldo(state, findUser(state, d.username), d.jumlah, "Deposit via " + d.bank_name.toUpperCase(), d.ref_id, "deposit");
    return { error: false, ref_id: d.ref_id, status: d.status, message: depositMessage(d) };
  },

  /* DetailTransferDeposit: a stored transfer between members, debit for its sender. */
  "api/v3/ppob/cek_status_trx_transfer_deposit.php": (body, state) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION);
    const t = state.deposit_transfers.find(
      (x) => x.ref_id === str(body.ref_id) && (x.from === user.username || x.to === user.username)
    );
    if (!t) return fail("Transaksi tidak ditemukan.");
    const debit = t.from === user.username;
    return {
      error: false, status_no_html: t.status, status: statusHtml(t.status), type_trf: debit ? "debit" : "credit",
      message: debit
        ? "Transfer deposit " + rupiah(t.amount) + " ke " + t.to_name + " (" + t.to + ")"
        : "Terima deposit " + rupiah(t.amount) + " dari " + t.from_name + " (" + t.from + ")",
    };
  },

  /* HistoriDeposit: the user's top-up requests made within the dates. */
  "api/v3/ppob/history_transaksi_deposit.php": (body, state, req) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION);
    const rows = inRange(state.deposits.filter((d) => d.username === user.username), "created_at", body);
    return ok(
      rows.map((d) => ({
        keterangan: "Deposit via " + d.bank_name.toUpperCase(), ref_id: d.ref_id, bank_name: d.bank_name,
        account_number: depositAccount(req, d), recipient_name: d.account_name, amount: rupiah(d.amount),
        status: statusHtml(d.status), message: depositMessage(d), timestamp: d.created_at,
      }))
    );
  },

  /* HistoriTransferDeposit: the user's transfers with other members within the dates. */
  "api/v3/ppob/history_transaksi_transfer_deposit.php": (body, state) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION);
    const mine = state.deposit_transfers.filter((t) => t.from === user.username || t.to === user.username);
    return ok(
      inRange(mine, "created_at", body).map((t) => {
        const debit = t.from === user.username;
        return {
          keterangan: debit ? "Transfer ke " + t.to_name : "Terima dari " + t.from_name, ref_id: t.ref_id,
          account_number: debit ? t.to : t.from, recipient_name: debit ? t.to_name : t.from_name, amount: rupiah(t.amount),
          status: statusHtml(t.status), message: (debit ? "Transfer deposit ke " : "Terima deposit dari ") +
            (debit ? t.to_name : t.from_name), timestamp: t.created_at, type_trf: debit ? "debit" : "credit",
        };
      })
    );
  },

  /* HistoriMutasiSaldo: the user's balance movements within the dates (MyMutasiSaldoModel's keys). */
  "api/v3/ppob/history_mutasi_saldo.php": (body, state) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION);
    const rows = inRange(state.mutasi_saldo.filter((m) => m.username === user.username), "dates", body);
    return ok(
      rows.map((m) => ({
        id: m.id, account_id: user.accountId, amount: (m.mutasi === "debit" ? "- " : "+ ") + rupiah(m.amount),
        mutasi: statusHtml(m.mutasi),
        keterangan: m.keterangan, ref_id: m.ref_id, type: m.type, dates: m.dates,
      }))
    );
  },

  /* HistoriBonusLevelTrx: the bonuses the user earned per level within the dates. */
  "api/v3/ppob/history_bonus_level_transaksi.php": (body, state) => {
    const user = userByToken(state, body.accesstoken);
    if (!user) return fail(SESSION);
    const rows = inRange(state.bonus_level.filter((b) => b.username === user.username), "dates", body);
    return ok(
      rows.map((b) => ({
        account_id: user.accountId, trx_id: b.trx_id, level: "Level " + b.level, bonus: rupiah(b.bonus), category: b.category,
        dates: b.dates, bonus_awal: rupiah(b.bonus_awal), bonus_akhir: rupiah(b.bonus_akhir), status: statusHtml(b.status),
      }))
    );
  },
};
