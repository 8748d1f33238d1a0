/*
 * Bodies for the user endpoints: the profile read from GET user, one state of a country, and
 * requests that change the password or the profile. PutUserInfoRequest is the profile without
 * states, and fromUserInfo copies each field over, so an edit can resend the whole profile with
 * one value changed.
 */
package eu.jalvirix.cup_android.models.api.user

data class UserInfoResponse(val name: String?, val surname: String?, val company: String?, val role: String?, val email: String?,
                            val phone: String?, val country: String?, val state: String?, val states: GetStatesResponse?)

data class GetStatesResponse(val stateCode: String?)

data class PutChangePasswordRequest(val oldPassword: String, val newPassword: String, val repeatPassword: String)

data class PutUserInfoRequest(val name: String?, val surname: String?, val company: String?, val role: String?, val email: String?,
                              val phone: String?, val country: String?, val state: String?) {
    companion object {
        fun fromUserInfo(user: UserInfoResponse) =
                PutUserInfoRequest(user.name, user.surname, user.company, user.role, user.email, user.phone, user.country, user.state)
    }
}
