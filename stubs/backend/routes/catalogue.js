/*
 * Catalogue endpoints of the backend stand-in (see server.js): the caches the dashboard
 * refreshes on every resume, and the todo list of ToDoAPIUtils.
 *
 * Each cache loader (app/LoadData*.kt) posts a JSON body and saves response.getString("data")
 * as text into a preference; the screens then read that text as a JSON array. So every answer
 * here is {error:false, data:[...rows]}, rows carrying the keys and types the readers use:
 *   price_json_prepaid, price_json_produk_lainnya  (ppob/FormOrderProdukPpobPrepaid.kt)
 *   price_json_pasca                               (ppob/FormOrderProdukPpobPasca.kt)
 *   markup_json                                    (both order forms, ppob/FormTransferBank.kt)
 *   prefix                                         (FormOrderProdukPpobPrepaid.prefix)
 *   data_bank_json                                 (FormTransferBank.dataBank)
 *   promo                                          (no reader yet)
 */
"use strict";

const { ok, fail, SESSION, str, int, bool, userBySession, markupOf } = require("../lib");

/**
 * A prepaid / "lainnya" row. Strings except the four booleans; urutan_produk, price and laba
 * are integer strings (the app calls toInt() on them); cadangan is "yes" or "".
 */
function prepaidRow(p) {
  return {
    urutan_produk: str(int(p.urutan_produk)),
    product_name: str(p.product_name),
    category: str(p.category),
    brand: str(p.brand),
    type: str(p.type),
    subtype: str(p.subtype),
    seller_name: str(p.seller_name),
    price: str(int(p.price)),
    buyer_sku_code: str(p.buyer_sku_code),
    buyer_product_status: bool(p.buyer_product_status),
    seller_product_status: bool(p.seller_product_status),
    unlimited_stock: bool(p.unlimited_stock),
    stock: str(p.stock),
    multi: bool(p.multi),
    start_cut_off: str(p.start_cut_off),
    end_cut_off: str(p.end_cut_off),
    desc: str(p.desc),
    laba: str(int(p.laba)),
    cadangan: p.cadangan === "yes" ? "yes" : "",
    keterangan: str(p.keterangan),
  };
}

/** A postpaid row: strings except the two booleans; admin, commission, laba integer strings. */
function pascaRow(p) {
  return {
    product_name: str(p.product_name),
    category: str(p.category),
    brand: str(p.brand),
    seller_name: str(p.seller_name),
    admin: str(int(p.admin)),
    commission: str(int(p.commission)),
    buyer_sku_code: str(p.buyer_sku_code),
    buyer_product_status: bool(p.buyer_product_status),
    seller_product_status: bool(p.seller_product_status),
    desc: str(p.desc),
    laba: str(int(p.laba)),
  };
}

/**
 * The markup (upline's profit per category) that `user` pays: the rows of state.markups owned
 * by the user's upline; 0 for a category the upline has not set, and 0 everywhere for a user
 * with no upline (the master admin). One row per category of state.markup_categories (plus any
 * other category the upline has set), price_markup an integer string.
 *
 * The readers match categories as regular expressions searched inside each row's category and
 * keep the last match (markup("pln") also matches "pln pascabayar"), so the rows go longest
 * category first: an exact match then always comes after the longer names that contain it.
 */
function markupRowsFor(state, user) {
  const cats = new Set(state.markup_categories);
  for (const m of state.markups) if (user.upline && m.owner === user.upline) cats.add(m.category);
  return [...cats]
    .map((category) => ({ category: category, price_markup: str(markupOf(state, user, category)) }))
    .sort((a, b) => b.category.length - a.category.length || a.category.localeCompare(b.category));
}

module.exports = {
  /* ToDoAPIUtils.getItems: GET, a JSON array whose elements are listed as text. */
  "todo": (body, state) => state.todo,

  /*
   * Prepaid and postpaid price lists share this URL (LoadDataPriceProdukPrepaid posts
   * {cmd:"prepaid"}, LoadDataPriceProdukPasca {cmd:"pasca"}). Any other cmd (e.g. the
   * master admin's product sync) is left to another route file: undefined passes it on.
   * All rows are sent, switched-off and backup ones included; the order form filters them.
   */
  "api/v3/ppob/data_produk.php": (body, state) => {
    const cmd = str(body.cmd).toLowerCase();
    if (cmd === "prepaid") return ok(state.products.prepaid.map(prepaidRow));
    if (cmd === "pasca") return ok(state.products.pasca.map(pascaRow));
    return undefined;
  },

  /* LoadDataPriceProdukLainnya posts {}: the "lainnya" catalogue, same row shape as prepaid. */
  "api/v3/ppob/get_produk_lainnya.php": (body, state) => ok(state.products.lainnya.map(prepaidRow)),

  /* LoadDataMarkupProduk posts {username, accesstoken, password}: rows {category, price_markup}. */
  "api/v3/method/markup_produk_user.php": (body, state) => {
    const user = userBySession(state, body);
    if (!user) return fail(SESSION);
    return ok(markupRowsFor(state, user));
  },

  /* LoadDataPrefix posts {}: rows {prefix, operator}; the form uppercases operator as the brand. */
  "api/v3/method/prefix.php": (body, state) =>
    ok(
      state.prefixes
        .map((x) => ({ prefix: str(x.prefix), operator: str(x.operator).toUpperCase() }))
        .sort((a, b) => a.prefix.localeCompare(b.prefix))
    ),

  /*
   * LoadDataBank posts {}: the active banks (status not "0") ordered by queue, rows
   * {bank_code, name, fee:int, queue:int, status}.
   */
  "api/v3/ppob/bank.php": (body, state) =>
    ok(
      state.banks
        .filter((b) => str(b.status) !== "0")
        .map((b) => ({ bank_code: str(b.bank_code), name: str(b.name), fee: int(b.fee), queue: int(b.queue), status: str(b.status) }))
        .sort((a, b) => a.queue - b.queue)
    ),

  /*
   * LoadDataPromo posts {username, accesstoken, password}; nothing reads pref "promo" yet. The
   * prepaid products with subtype "Promo" that are on sale, in the prepaid row shape.
   */
  "api/v3/method/promo.php": (body, state) => {
    if (!userBySession(state, body)) return fail(SESSION);
    return ok(state.products.prepaid.map(prepaidRow)
      .filter((p) => p.subtype === "Promo" && p.buyer_product_status && p.seller_product_status));
  },
};
