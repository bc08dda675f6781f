/*
 * Shared helpers for the backend stand-in (see the header of server.js). Route files require
 * them with `const lib = require("../lib");`. Node built-ins only.
 */
"use strict";

const zlib = require("zlib");
const crypto = require("crypto");

/* ---- answers ------------------------------------------------------------------------------- */

/** A success answer carrying a table: {error:false, data:[...rows], ...extra}. */
function ok(data, extra) {
  return Object.assign({ error: false, data: data }, extra || {});
}

/**
 * A refusal: {error:true, message, error_description, keterangan, ...extra}. The app reads the
 * reason under different names on different screens, so all three carry it.
 */
function fail(message, extra) {
  return Object.assign(
    { error: true, message: message, error_description: message, keterangan: message },
    extra || {}
  );
}

/** The refusal of a call whose session is gone (the app then asks to log in again). */
const SESSION = "Session habis! Mohon untuk login ulang.";

/* ---- value coercion (the app reads strings with getString, numbers with getInt) ------------- */

/** Text; null/undefined become "". */
function str(v) {
  return v === undefined || v === null ? "" : String(v);
}

/** Whole number; anything unparsable becomes 0. */
function int(v) {
  const n = parseInt(v, 10);
  return Number.isFinite(n) ? n : 0;
}

/** Boolean; true, "true", "1", 1 and "yes" are true. */
function bool(v) {
  return v === true || v === 1 || v === "1" || v === "true" || v === "yes";
}

/* ---- users and sessions -------------------------------------------------------------------- */

/** The user with this username (a phone number), or null. */
function findUser(state, username) {
  if (!username) return null;
  return state.users.find((u) => u.username === String(username)) || null;
}

/**
 * The user whose session matches body.username + body.accesstoken in state.sessions, or null.
 * A user whose status is "0" (deactivated) is also null.
 */
function userBySession(state, body) {
  if (!body || !body.username || !body.accesstoken) return null;
  const s = state.sessions.find(
    (x) => x.username === String(body.username) && x.accesstoken === String(body.accesstoken)
  );
  if (!s) return null;
  const u = findUser(state, s.username);
  return u && u.status !== "0" ? u : null;
}

/** The user owning this access token (for calls that send the token without the username). */
function userByToken(state, accesstoken) {
  if (!accesstoken) return null;
  const s = state.sessions.find((x) => x.accesstoken === String(accesstoken));
  if (!s) return null;
  const u = findUser(state, s.username);
  return u && u.status !== "0" ? u : null;
}

/** Opens a new session for the user and returns its access token. */
function newSession(state, user) {
  const token = crypto.randomBytes(16).toString("hex");
  state.sessions.push({ username: user.username, accesstoken: token, created_at: now() });
  return token;
}

/** The session's user whose password also matches (purchases and the calls that send it), or null. */
function payer(state, body) {
  const user = userBySession(state, body);
  return user && str(body.password) === user.password ? user : null;
}

/* ---- money ---------------------------------------------------------------------------------- */

/** 1500000 -> "Rp 1.500.000" */
function rupiah(n) {
  return "Rp " + String(int(n)).replace(/\B(?=(\d{3})+(?!\d))/g, ".");
}

/** The markup row `owner` set for a category (matched in lower case), or undefined. */
function markupRow(state, owner, category) {
  return owner ? state.markups.find((m) => m.owner === owner && m.category === str(category).toLowerCase()) : undefined;
}

/** What the user pays on top for a category: the markup the user's upline set; 0 without one. */
function markupOf(state, user, category) {
  const m = markupRow(state, user.upline, category);
  return m ? int(m.price_markup) : 0;
}

/**
 * Changes the user's balance by amount (below 0 a debit) and records the movement in
 * state.mutasi_saldo, the rows HistoriMutasiSaldo lists (routes/bank.js).
 */
function moveSaldo(state, user, amount, keterangan, ref_id, type) {
  user.saldo = int(user.saldo) + amount;
  state.mutasi_saldo.push({
    id: String(state.mutasi_saldo.length + 1), username: user.username, amount: Math.abs(amount),
    mutasi: amount < 0 ? "debit" : "credit", keterangan: keterangan, ref_id: ref_id, type: type, dates: now(),
  });
}

let refs = 0;

/** A new reference id: prefix, the time as yyMMddHHmmss, a number that runs for the server's life. */
function newRef(prefix) {
  return prefix + now().replace(/\D/g, "").slice(2) + String(++refs).padStart(3, "0");
}

/* ---- messages the real backend sends over WhatsApp ----------------------------------------- */

/** Records a WhatsApp message (OTP, PIN reset ...) in state.outbox; GET /__outbox lists them. */
function sendWhatsApp(state, to, text) {
  const m = { to: str(to), text: str(text), at: now() };
  state.outbox.push(m);
  return m;
}

/* ---- time ---------------------------------------------------------------------------------- */

/** Local time as "YYYY-MM-DD HH:mm:ss", the format the app shows. */
function now(d) {
  d = d || new Date();
  const p = (n) => String(n).padStart(2, "0");
  return (
    d.getFullYear() + "-" + p(d.getMonth() + 1) + "-" + p(d.getDate()) + " " +
    p(d.getHours()) + ":" + p(d.getMinutes()) + ":" + p(d.getSeconds())
  );
}

/** Rows whose date (key, "YYYY-MM-DD ...") is within body.date_from .. body.date_to, newest first. */
function inRange(rows, key, body) {
  const day = (r) => str(r[key]).slice(0, 10);
  return rows
    .filter((r) => day(r) >= str(body.date_from) && day(r) <= str(body.date_to))
    .reverse()
    .sort((a, b) => str(b[key]).localeCompare(str(a[key])));
}

/** This server's base URL as the app reached it (the Host header), ending in "/". */
function base(req) {
  return "http://" + req.headers.host + "/";
}

/* ---- placeholder images -------------------------------------------------------------------- */

const pngCache = new Map();

function pngChunk(type, data) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type, "ascii"), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(zlib.crc32(td) >>> 0);
  return Buffer.concat([len, td, crc]);
}

/**
 * A solid-colour square PNG (RGB, `size` pixels) whose colour is derived from `name`, so
 * different file names give different images and the same name always the same one.
 */
function placeholderPng(name, size) {
  size = size || 32;
  const key = name + "@" + size;
  if (pngCache.has(key)) return pngCache.get(key);
  const [r, g, b] = crypto.createHash("md5").update(String(name)).digest();
  const row = Buffer.alloc(1 + size * 3); // filter byte 0, then RGB triples
  for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
  const raw = Buffer.concat(Array.from({ length: size }, () => row));
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr.set([8, 2, 0, 0, 0], 8); // bit depth 8, colour type RGB, deflate, no filter, no interlace
  const png = Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    pngChunk("IHDR", ihdr),
    pngChunk("IDAT", zlib.deflateSync(raw)),
    pngChunk("IEND", Buffer.alloc(0)),
  ]);
  pngCache.set(key, png);
  return png;
}

module.exports = {
  ok, fail, SESSION, str, int, bool,
  findUser, userBySession, userByToken, newSession, payer,
  rupiah, markupRow, markupOf, moveSaldo, newRef,
  sendWhatsApp, now, inRange, base, placeholderPng,
};
