#!/usr/bin/env node
/*
 * STAND-IN for the app's PHP backend, which can't be had here. A small working replacement
 * written with Node's built-ins only (no npm packages): it keeps its state in memory and
 * computes every answer from that state and the request.
 *
 * Run:   node stubs/backend/server.js [port]
 *        Port from argv[2], else env PORT, else 0 (a free port). It listens on 127.0.0.1 and,
 *        when ready, prints exactly one line to stdout:  listening <port>
 *        Point the app at it with Config.BACKEND_URL = "http://127.0.0.1:<port>/" (system
 *        property amanah.backend). Set env BACKEND_LOG=1 to log each request to stderr.
 *
 * Files:
 *   server.js    this file: HTTP server, route loading, test hooks, image placeholders.
 *   lib.js       shared helpers for route files (ok/fail answers, SESSION, sessions and users,
 *                payer, rupiah, markupOf, moveSaldo, newRef, inRange, base, sendWhatsApp, now,
 *                str/int/bool, placeholderPng).
 *   data.json    the starting data (users, sessions, config, catalogue, prefixes, banks ...).
 *   data/*.json  more starting data: each file's top-level keys are added to data.json's.
 *   routes/*.js  the endpoints, one file per area; every .js file there is loaded at start
 *                (in file-name order).
 *
 * State: a deep copy of the starting data made at start and kept in memory. Handlers read and change it
 * directly (a purchase lowers users[i].saldo and pushes to transactions, and so on).
 *
 * Writing a route file (routes/<area>.js):
 *     const { ok, fail, SESSION, userBySession } = require("../lib");
 *     module.exports = {
 *       // key = the URL path after the host, without the leading "/"
 *       "api/v3/ppob/bank.php": (body, state, req) => ok(state.banks),
 *       "api/v3/method/promo.php": (body, state) => {
 *         const user = userBySession(state, body);      // username + accesstoken
 *         if (!user) return fail(SESSION);
 *         return ok([...]);
 *       },
 *     };
 *   - body: the parsed JSON body of a POST (an empty or unparsable body gives {}); for GET the
 *     query parameters. req is Node's IncomingMessage.
 *   - The returned object or array is sent as JSON with status 200; a returned string is sent
 *     as an HTML page (the app's webview pages). A handler may be async.
 *   - Several files may register the same path (e.g. api/v3/ppob/data_produk.php serves the
 *     prepaid list, the postpaid list and, later, the product sync, told apart by body.cmd).
 *     They are tried in file order; a handler that returns undefined passes the request on.
 *     If none answers: 400 {error:true, message:"no handler answered this request"}.
 *   - A handler that throws: 500 {error:true, message:<the error's message>}.
 *
 * Built-in paths:
 *   POST /__reset    restores the state from data.json and data/*.json; answers {error:false}.
 *   GET  /__outbox   state.outbox: the messages the real backend would send over WhatsApp
 *                    (OTP, PIN reset ...) as {to, text, at}; route files add them with
 *                    lib.sendWhatsApp(state, to, text).
 *   GET  /__state    the whole state, for tests to read.
 *   GET  any path with a folder images/, foto_profile/ or logo_bank/ in it (e.g.
 *        images/service/pulsa.png, api/v3/images/telkomsel.png, api/v3/logo_bank/bca.png):
 *        a small solid-colour PNG whose colour comes from the file name. Under foto_profile/,
 *        a file present in state.profile_photos ({file name: base64 image}) is served instead.
 *   Anything else unknown: 404 {error:true, message:"not found"}.
 */
"use strict";

const http = require("http");
const fs = require("fs");
const path = require("path");
const lib = require("./lib");

const DATA_FILE = path.join(__dirname, "data.json");
const ROUTES_DIR = path.join(__dirname, "routes");

const initial = JSON.parse(fs.readFileSync(DATA_FILE, "utf8"));
/* each data/NAME.json adds its top-level keys (a part's own tables) to the starting data */
const DATA_DIR = path.join(__dirname, "data");
for (const file of fs.existsSync(DATA_DIR) ? fs.readdirSync(DATA_DIR).filter((f) => f.endsWith(".json")).sort() : []) {
  Object.assign(initial, JSON.parse(fs.readFileSync(path.join(DATA_DIR, file), "utf8")));
}
let state = structuredClone(initial);

/* path -> [handler, ...] in file-name order */
const routes = new Map();
for (const file of fs.readdirSync(ROUTES_DIR).filter((f) => f.endsWith(".js")).sort()) {
  const table = require(path.join(ROUTES_DIR, file));
  for (const [key, handler] of Object.entries(table)) {
    if (typeof handler !== "function") throw new Error(`routes/${file}: "${key}" is not a function`);
    const p = key.replace(/^\/+/, "");
    if (!routes.has(p)) routes.set(p, []);
    routes.get(p).push(handler);
  }
}

const IMAGE_PATH = /(^|\/)(images|foto_profile|logo_bank)\//;

function send(res, status, value) {
  const text = JSON.stringify(value);
  res.writeHead(status, {
    "Content-Type": "application/json; charset=utf-8",
    "Content-Length": Buffer.byteLength(text),
  });
  res.end(text);
}

function sendImage(res, buf) {
  const isJpeg = buf[0] === 0xff && buf[1] === 0xd8;
  res.writeHead(200, { "Content-Type": isJpeg ? "image/jpeg" : "image/png", "Content-Length": buf.length });
  res.end(buf);
}

function parseBody(text) {
  try {
    const v = JSON.parse(text);
    return v && typeof v === "object" ? v : {};
  } catch (e) {
    return {};
  }
}

async function handle(req, res, raw) {
  const url = new URL(req.url, "http://127.0.0.1");
  let p;
  try {
    p = decodeURIComponent(url.pathname);
  } catch (e) {
    p = url.pathname;
  }
  p = p.replace(/^\/+/, "").replace(/\/{2,}/g, "/");
  const method = req.method.toUpperCase();
  const body = method === "GET" ? Object.fromEntries(url.searchParams) : parseBody(raw);
  if (process.env.BACKEND_LOG) process.stderr.write(`${method} /${p} ${JSON.stringify(body)}\n`);

  if (p === "__reset" && method === "POST") {
    state = structuredClone(initial);
    return send(res, 200, { error: false });
  }
  if (p === "__outbox" && method === "GET") return send(res, 200, state.outbox);
  if (p === "__state" && method === "GET") return send(res, 200, state);

  if (method === "GET" && IMAGE_PATH.test(p)) {
    const name = p.split("/").pop();
    if (/(^|\/)foto_profile\//.test(p) && state.profile_photos && state.profile_photos[name]) {
      return sendImage(res, Buffer.from(state.profile_photos[name], "base64"));
    }
    return sendImage(res, lib.placeholderPng(name));
  }

  const handlers = routes.get(p);
  if (!handlers) return send(res, 404, { error: true, message: "not found" });
  for (const h of handlers) {
    const answer = await h(body, state, req);
    if (typeof answer === "string") {
      res.writeHead(200, { "Content-Type": "text/html; charset=utf-8", "Content-Length": Buffer.byteLength(answer) });
      return res.end(answer);
    }
    if (answer !== undefined) return send(res, 200, answer);
  }
  return send(res, 400, { error: true, message: "no handler answered this request" });
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on("data", (c) => chunks.push(c));
  req.on("end", () => {
    handle(req, res, Buffer.concat(chunks).toString("utf8")).catch((err) => {
      process.stderr.write(`error on ${req.method} ${req.url}: ${err && err.stack}\n`);
      if (!res.headersSent) send(res, 500, { error: true, message: String((err && err.message) || err) });
      else res.end();
    });
  });
});

const port = parseInt(process.argv[2] || process.env.PORT || "0", 10) || 0;
server.listen(port, "127.0.0.1", () => {
  process.stdout.write(`listening ${server.address().port}\n`);
});
