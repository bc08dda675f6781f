package com.cylenor.amanah.api

/** Log in: action "get_otp" asks for a code for username and password, "signin" sends it back as code_otp. */
data class UserSignInfo(
    val tokenFcm: String?,
    val username: String?,
    val password: String?,
    val type_account: String?,
    val code_otp: String?,
    val action: String?
)

/** A new account; referral_id is the upline's code (may be empty). */
data class UserSignUpInfo(
    val username: String?,
    val fullname: String?,
    val email: String?,
    val address: String?,
    val city: String?,
    val password: String?,
    val type_account: String?,
    val android_id: String?,
    val referral_id: String?
)

/** The answer to a log-in or sign-up; the session fields are set once the account is signed in. */
data class ResponseUserSignInInfo(
    val error: Boolean?,
    val error_description: String?,
    val accessToken: String?,
    val accountId: String?,
    val account: List<UserAccount>?
)

data class UserAccount(
    val username: String?,
    val fullname: String?,
    val referral_id: String?,
    val masteradmin: String?
)

/** A deposit transfer to another member: phone is the recipient's number. */
data class ParamProsesTrxTransferDeposit(
    val accountid: String?,
    val accesstoken: String?,
    val username: String?,
    val password: String?,
    val type_account: String?,
    val phone: String?,
    val jumlah: Int
)

data class ResponseProsesTrxTransferDeposit(
    val error: Boolean?,
    val error_description: String?,
    val ref_id: String?,
    val timestamp: String?,
    val amount: Int?,
    val account_number: String?,
    val recipient_name: String?,
    val status: String?,
    val message: String?
)
