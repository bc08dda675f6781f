/*
 * Builds every backend address the app uses from a single base, Config.BACKEND_URL. API endpoints
 * are joined as base + "api/" + API_VERSION + a folder ("method", "ppob", "images", "logo_bank") +
 * a script name + API_FILE_EXTENSION. Web views and image folders hang off the same base. The
 * values live in the companion object of an interface, so callers read them as Constants.NAME with
 * no instance. Each one is computed once, when the companion is first initialized, from whatever
 * Config.BACKEND_URL holds at that moment.
 */
package com.cylenor.amanah.api

import com.cylenor.amanah.config.Config

interface Constants {
    companion object {
        /**
         * Only the "api/" endpoints and asset folders include this segment; the LINK_IMAGE_FITUR
         * and webview links do not, so changing it leaves those untouched.
         */
        const val API_VERSION = "v3"
        const val API_FILE_EXTENSION = ".php"
        const val CLIENT_ID = "1"
        /**
         * Paths are appended with no separator, so the base must end in "/". For example, a base
         * of "x/" makes METHOD_GET_DATA_SALDO_USER equal "x/api/v3/method/data_user.php", while a
         * base of "x" would give "xapi/v3/...".
         */
        val API_DOMAIN = Config.BACKEND_URL

        /**
         * Ends in "/" because callers append an image file name. The webview links below are full
         * .php pages, and their file extension is written out rather than taken from
         * API_FILE_EXTENSION.
         */
        val LINK_IMAGE_FITUR = API_DOMAIN + "images/service/"
        val LINK_WEBVIEW_CMS = API_DOMAIN + "webview/cms/index.php"
        val LINK_WEBVIEW_PAGES = API_DOMAIN + "webview/pages.php"
        val LINK_WEBVIEW_INBOX = API_DOMAIN + "webview/inbox.php"


        // API
        val METHOD_GET_DATA_SALDO_USER = API_DOMAIN + "api/" + API_VERSION + "/method/data_user" + API_FILE_EXTENSION
        val METHOD_GET_DATA_TRANSAKSI = API_DOMAIN + "api/" + API_VERSION + "/method/data_transaksi" + API_FILE_EXTENSION
        val METHOD_GET_DATA_PAKET_INTERNET = API_DOMAIN + "api/" + API_VERSION + "/method/getpaketinternet" + API_FILE_EXTENSION
        val METHOD_GET_DATA_MARKUP_USER = API_DOMAIN + "api/" + API_VERSION + "/method/markup_produk_user" + API_FILE_EXTENSION
        val METHOD_GET_DATA_PREFIX = API_DOMAIN + "api/" + API_VERSION + "/method/prefix" + API_FILE_EXTENSION
        val METHOD_GET_DATA_PROMO = API_DOMAIN + "api/" + API_VERSION + "/method/promo" + API_FILE_EXTENSION
        val METHOD_GET_DATA_EDIT_MARKUP = API_DOMAIN + "api/" + API_VERSION + "/method/list_produk_edit_markup" + API_FILE_EXTENSION
        val METHOD_GET_DATA_CONFIG = API_DOMAIN + "api/" + API_VERSION + "/method/list_edit_config" + API_FILE_EXTENSION

        /**
         * POST endpoints send changes to the server. The URL only selects the script, and the HTTP
         * method and body are chosen by the caller.
         */
        val METHOD_POST_EDIT_MARKUP_DOWNLINE = API_DOMAIN + "api/" + API_VERSION + "/method/post_edit_markup_produk_downline" + API_FILE_EXTENSION
        val METHOD_POST_SIMPAN_DATA_FAVORITE = API_DOMAIN + "api/" + API_VERSION + "/method/post_simpan_data_favorite" + API_FILE_EXTENSION
        val METHOD_POST_DELETE_DATA_FAVORITE = API_DOMAIN + "api/" + API_VERSION + "/method/post_hapus_data_favorite" + API_FILE_EXTENSION
        val METHOD_POST_EDIT_CONFIG = API_DOMAIN + "api/" + API_VERSION + "/method/post_edit_config" + API_FILE_EXTENSION
        val METHOD_POST_EDIT_MARKUP_LABA_PERPRODUK = API_DOMAIN + "api/" + API_VERSION + "/method/post_edit_markup_laba_perproduk" + API_FILE_EXTENSION
        val METHOD_POST_EDIT_MARKUP_LABA_PERPRODUK_PASCA = API_DOMAIN + "api/" + API_VERSION + "/method/post_edit_markup_laba_perproduk_pasca" + API_FILE_EXTENSION
        val METHOD_POST_EDIT_PROFILE = API_DOMAIN + "api/" + API_VERSION + "/method/post_edit_profile" + API_FILE_EXTENSION
        val METHOD_POST_KYC = API_DOMAIN + "api/" + API_VERSION + "/method/post_kyc" + API_FILE_EXTENSION
        val METHOD_POST_NEW_SESSION = API_DOMAIN + "api/" + API_VERSION + "/method/post_new_session" + API_FILE_EXTENSION
        val METHOD_POST_TUKAR_BONUS = API_DOMAIN + "api/" + API_VERSION + "/method/post_tukar_bonus" + API_FILE_EXTENSION
        /**
         * This resolves to exactly the same ppob/data_produk.php address as the prepaid and pasca
         * price constants further down. Here the three differ only in name.
         */
        val METHOD_POST_SYNC_UPDATE_PRODUK_DIGIFLAZZ = API_DOMAIN + "api/" + API_VERSION + "/ppob/data_produk" + API_FILE_EXTENSION
        val METHOD_GET_CEK_NAMA_AKUN_BANK_ADMIN = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_data_bank_admin" + API_FILE_EXTENSION
        val METHOD_GET_CEK_NAMA_AKUN = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_data_akun" + API_FILE_EXTENSION

        /**
         * This is the JSON inbox script under ppob, separate from LINK_WEBVIEW_INBOX, which is a
         * page meant for a web view.
         */
        val METHOD_GET_DATA_INBOX = API_DOMAIN + "api/" + API_VERSION + "/ppob/inbox" + API_FILE_EXTENSION

        val METHOD_GET_DATA_HARGA_PRODUK_PREPAID_DIGIFLAZZ = API_DOMAIN + "api/" + API_VERSION + "/ppob/data_produk" + API_FILE_EXTENSION
        val METHOD_GET_DATA_HARGA_PRODUK_PASCA_DIGIFLAZZ = API_DOMAIN + "api/" + API_VERSION + "/ppob/data_produk" + API_FILE_EXTENSION

        /**
         * The "lainnya" pair uses two separate scripts, one to list products and one to look up a
         * single product's detail.
         */
        val METHOD_GET_DATA_HARGA_PRODUK_LAINNYA = API_DOMAIN + "api/" + API_VERSION + "/ppob/get_produk_lainnya" + API_FILE_EXTENSION
        val DETAIL_PRODUK_LAINNYA = API_DOMAIN + "api/" + API_VERSION + "/ppob/inquery_produk_lainnya" + API_FILE_EXTENSION

        /**
         * Despite the inquiry naming, this script lives in the "method" folder rather than "ppob".
         */
        val ENDPOINT_DIGIFLAZZ_INQUIRY_PLN = API_DOMAIN + "api/" + API_VERSION + "/method/cek_nama_pln" + API_FILE_EXTENSION
        /**
         * These are var, not val, so any code may reassign them at runtime. Because a companion
         * property is a single shared value, a reassignment is seen by every later reader across
         * the app.
         */
        var METHOD_GET_CEK_TRX_PREPAID_DIGIFLAZZ = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_status_trx_prepaid" + API_FILE_EXTENSION
        var METHOD_GET_CEK_TRX_PRODUK_LAIN = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_status_trx_produk_lain" + API_FILE_EXTENSION
        var METHOD_GET_CEK_TRX_PASCA_DIGIFLAZZ = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_status_trx_pasca" + API_FILE_EXTENSION
        /**
         * The history endpoints split by transaction kind: prepaid, the dashboard variant,
         * downline, pasca, bank, deposit, transfer deposit, bonus level and balance mutation. Each
         * points to its own script.
         */
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID = API_DOMAIN + "api/" + API_VERSION + "/ppob/history_transaksi_prepaid" + API_FILE_EXTENSION

        val METHOD_GET_DATA_FAVORITE = API_DOMAIN + "api/" + API_VERSION + "/ppob/data_favorite" + API_FILE_EXTENSION
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID_DASHBOARD = API_DOMAIN + "api/" + API_VERSION + "/ppob/history_transaksi_prepaid_dashboard" + API_FILE_EXTENSION
        val METHOD_GET_DATA_MENU_FITUR = API_DOMAIN + "api/" + API_VERSION + "/ppob/menu_fitur" + API_FILE_EXTENSION
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID_DOWNLINE = API_DOMAIN + "api/" + API_VERSION + "/ppob/history_transaksi_prepaid_downline" + API_FILE_EXTENSION
        val METHOD_GET_DATA_PEMBAYARAN_BANK = API_DOMAIN + "api/" + API_VERSION + "/ppob/data_pembayaran_bank_deposit" + API_FILE_EXTENSION

        val METHOD_GET_DATA_HISTORY_TRANSAKSI_PASCA = API_DOMAIN + "api/" + API_VERSION + "/ppob/history_transaksi_pasca" + API_FILE_EXTENSION
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_BANK = API_DOMAIN + "api/" + API_VERSION + "/ppob/history_transaksi_bank" + API_FILE_EXTENSION
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_DEPOSIT = API_DOMAIN + "api/" + API_VERSION + "/ppob/history_transaksi_deposit" + API_FILE_EXTENSION
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_TRANSFER_DEPOSIT = API_DOMAIN + "api/" + API_VERSION + "/ppob/history_transaksi_transfer_deposit" + API_FILE_EXTENSION
        val METHOD_GET_DATA_HISTORY_BONUS_LEVEL_TRANSAKSI = API_DOMAIN + "api/" + API_VERSION + "/ppob/history_bonus_level_transaksi" + API_FILE_EXTENSION
        val METHOD_GET_DATA_HISTORY_MUTASI_SALDO = API_DOMAIN + "api/" + API_VERSION + "/ppob/history_mutasi_saldo" + API_FILE_EXTENSION
        val METHOD_GET_DATA_DOWNLINE = API_DOMAIN + "api/" + API_VERSION + "/ppob/list_data_downline" + API_FILE_EXTENSION
        val METHOD_GET_DATA_BANNER = API_DOMAIN + "api/" + API_VERSION + "/ppob/list_data_banner" + API_FILE_EXTENSION


        /**
         * These four are folder prefixes ending in "/". A file name or id is appended by the
         * caller, and none of them carry API_FILE_EXTENSION.
         */
        val LINK_LOGO_OPERATOR = API_DOMAIN + "api/" + API_VERSION + "/images/"
        val LINK_FOTO_PROFILE = API_DOMAIN + "api/" + API_VERSION + "/method/foto_profile/"
        val LINK_ICON_NOTIFIKASI = API_DOMAIN + "api/" + API_VERSION + "/images/notifikasi/"
        val LINK_LOGO_BANK = API_DOMAIN + "api/" + API_VERSION + "/logo_bank/"
        /**
         * These are plain ppob scripts for the bank list, statistics and bank account name lookup.
         * The admin-side lookup above uses a separate cek_data_bank_admin script.
         */
        val METHOD_GET_DATA_BANK = API_DOMAIN + "api/" + API_VERSION + "/ppob/bank" + API_FILE_EXTENSION
        val METHOD_GET_DATA_STATISTIK = API_DOMAIN + "api/" + API_VERSION + "/ppob/statistik" + API_FILE_EXTENSION
        val METHOD_GET_CEK_NAMA_AKUN_BANK = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_data_bank" + API_FILE_EXTENSION

        /**
         * These are also reassignable vars, like the status-check group above. They cover
         * transfer, deposit, pasca bill lookup and downline detail.
         */
        var METHOD_GET_CEK_TRX_TRANSFER_BANK = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_status_trx_transfer_bank" + API_FILE_EXTENSION
        var METHOD_GET_CEK_TRX_DEPOSIT = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_status_trx_deposit" + API_FILE_EXTENSION
        var METHOD_GET_CEK_TRX_TRANSFER_DEPOSIT = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_status_trx_transfer_deposit" + API_FILE_EXTENSION
        var METHOD_GET_CEK_DATA_TAGIHAN_PASCA = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_data_tagihan_pasca" + API_FILE_EXTENSION
        var METHOD_GET_DETAIL_DATA_DOWNLINE = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_data_downline" + API_FILE_EXTENSION

        /**
         * Both security calls, the PIN update and the OTP request, sit in the ppob folder under
         * the same versioned path as the other endpoints.
         */
        val METHOD_SET_PIN_SECURITYT = API_DOMAIN + "api/" + API_VERSION + "/ppob/update_pin_security" + API_FILE_EXTENSION
        val METHOD_REQUEST_OTP = API_DOMAIN + "api/" + API_VERSION + "/ppob/request_otp" + API_FILE_EXTENSION
        val METHOD_PROSES_LOGIN_VOUCHER = API_DOMAIN + "api/" + API_VERSION + "/ppob/cek_data_bank" + API_FILE_EXTENSION


    }
}
