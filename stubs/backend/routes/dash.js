/*
 * The dashboard's and My Account's page of the backend stand-in (see server.js); their other
 * endpoints are in routes/start.js. MyAccountActivity opens the master admin's CMS in a web view.
 */
"use strict";

const { str, userByToken } = require("../lib");

module.exports = {
  /* The CMS, for a master admin's access token. */
  "webview/cms/index.php": (body, state) => {
    const u = userByToken(state, body.accesstoken);
    const title = "CMS Aplikasi " + str(state.config.nama_perusahaan);
    if (!u || u.masteradmin !== "yes") return "<html><body><p>Halaman ini hanya untuk master admin.</p></body></html>";
    return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + title + "</h3><p>Masuk sebagai " + u.fullname + ".</p></body></html>";
  },
};
