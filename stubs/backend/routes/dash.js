/*
 * The dashboard's and My Account's pages of the backend stand-in (see server.js); their other
 * endpoints are in routes/start.js. MyAccountActivity opens the master admin's CMS in a web view,
 * the dashboard's Kode Bayar tile (KodeBayarOmni) the member's payment code.
 */
"use strict";

const { SESSION, str, userByToken } = require("../lib");

const page = (html) => "<html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>";

module.exports = {
  /* The CMS, for a master admin's access token. */
  "webview/cms/index.php": (body, state) => {
    const u = userByToken(state, body.accesstoken);
    const title = "CMS Aplikasi " + str(state.config.nama_perusahaan);
    if (!u || u.masteradmin !== "yes") return page("<p>Halaman ini hanya untuk master admin.</p>");
    return page("<h3>" + title + "</h3><p>Masuk sebagai " + u.fullname + ".</p>");
  },

  /* KodeBayarOmni: the code that pays into the token's member's deposit at a store counter (the member's number). */
  "webview/kode_bayar.php": (body, state) => {
    const u = userByToken(state, body.accesstoken);
    if (!u) return page("<p>" + SESSION + "</p>");
    return page("<h3>Kode Bayar</h3><p>Kode bayar deposit " + u.fullname + ": <b>" + u.username + "</b></p>");
  },
};
