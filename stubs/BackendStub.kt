// Backend stand-in: the real server can't be had here. A mockwebserver Dispatcher that keeps one user and its
// password in memory and serves the calls UserRepository makes. Compiled with the tests only.
package stubs

import com.google.gson.Gson
import eu.jalvirix.cup_android.models.api.user.*
import eu.jalvirix.cup_android.view_model.UserInfoViewModel.Country
import okhttp3.mockwebserver.*
import java.util.Locale

class BackendStub(var user: UserInfoResponse?, var password: String) : Dispatcher() {
    private val gson = Gson()
    private val states = mapOf("IT" to listOf("LAZ", "LOM", "TOS"), "US" to listOf("CA", "NY"))

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        val call = "${request.method} ${request.path}"
        return when (call) {
            "GET /user" -> user?.let { json(it) } ?: code(404)
            "PUT /user" -> user?.let {
                user = gson.fromJson(body, UserInfoResponse::class.java).run { copy(states = state?.let(::GetStatesResponse)) }
                json(user)
            } ?: code(404)
            "DELETE /user" -> user?.let { user = null; code(204) } ?: code(404)
            "PUT /user/password" -> gson.fromJson(body, PutChangePasswordRequest::class.java).run {
                if (user == null || oldPassword != password || newPassword != repeatPassword) code(400)
                else json(true).also { password = newPassword }
            }
            "GET /countries" -> json(Locale.getISOCountries().map { Country(Locale("", it).displayCountry, it) })
            "GET /languages" -> json(Locale.getISOLanguages())
            else -> if (call.startsWith("GET /countries/")) json(states[call.split("/")[2]].orEmpty().map(::GetStatesResponse)) else code(404)
        }
    }

    private fun json(value: Any?) = MockResponse().setBody(gson.toJson(value))

    private fun code(code: Int) = MockResponse().setResponseCode(code)
}
