/*
 * Calls the user REST endpoints through a lazily built Retrofit client whose base URL comes from a
 * string resource, and holds the logged-in user in loggedUserLiveData for screens to observe.
 * Every request goes through call, so callers read a null response as no reply. Countries and
 * languages stay in Cache after their first successful fetch, and profile writes refetch the user
 * so the LiveData holds the server's copy.
 */
package eu.jalvirix.cup_android.repositories

import androidx.lifecycle.MutableLiveData
import com.cnhi.fleet360.R
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.local.Cache
import eu.jalvirix.cup_android.models.api.user.*
import eu.jalvirix.cup_android.network.*
import eu.jalvirix.cup_android.view_model.UserInfoViewModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.ResponseBody
import retrofit2.*
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*
import java.io.IOException

object UserRepository {

    private interface Api {
        @GET("user") suspend fun user(): Response<UserInfoResponse>
        @PUT("user") suspend fun putUser(@Body request: PutUserInfoRequest): Response<ResponseBody>
        @DELETE("user") suspend fun deleteUser(): Response<ResponseBody>
        @PUT("user/password") suspend fun putPassword(@Body request: PutChangePasswordRequest): Response<ResponseBody>
        @GET("countries") suspend fun countries(): Response<Array<UserInfoViewModel.Country>>
        @GET("languages") suspend fun languages(): Response<Array<String>>
        @GET("countries/{isoCode}/states") suspend fun states(@Path("isoCode") isoCode: String): Response<Array<GetStatesResponse>>
    }

    private val api by lazy {
        Retrofit.Builder().baseUrl(CupApp.getInstance().getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    }

    // Display name to the role stored on the user; the last entry is the custom role
    val roleNames: Map<String, String> = linkedMapOf("Fleet manager" to "FLEET_MANAGER", "Driver" to "DRIVER", "Custom" to "CUSTOM")
    val loggedUserLiveData = MutableLiveData<UserInfoResponse>()
    val updateMutex = Mutex()

    /**
     * Only IOException is caught; other exceptions from the request still reach the caller.
     */
    private suspend fun <T> call(request: suspend Api.() -> Response<T>): Response<T>? =
            try { api.request() } catch (e: IOException) { null }

    suspend fun fetchLoggedUser() {
        // A failed call or a non-2xx reply has no body, so the previously posted user stays.
        call { user() }?.body()?.let { loggedUserLiveData.postValue(it) }
    }

    suspend fun updateUserInfo(request: PutUserInfoRequest): ApiResult<ResponseBody> {
        val response = call { putUser(request) }
        // Gives Failure with the code when the body is missing, or with null when no reply came.
        val body = response?.body() ?: return ApiResult.Failure(response?.code())
        fetchLoggedUser()
        return ApiResult.Success(body)
    }

    suspend fun getCountries(): Array<UserInfoViewModel.Country>? =
            Cache.countries ?: call { countries() }?.body()?.also { Cache.countries = it }

    suspend fun getLanguages(): Array<String>? = Cache.languages ?: call { languages() }?.body()?.also { Cache.languages = it }

    suspend fun getStatesForCountry(isoCode: String): Array<GetStatesResponse>? = call { states(isoCode) }?.body()

    suspend fun deleteAccount(listener: ResponseHandler.Listener): Response<ResponseBody>? =
            call { deleteUser() }.also { ResponseHandler.handle(it, listener) }

    suspend fun changePassword(request: PutChangePasswordRequest): Response<ResponseBody>? = call { putPassword(request) }

    suspend fun setCustomRole() {
        updateMutex.withLock {
            // Sends nothing until loggedUserLiveData is loaded; the last value of roleNames is
            // CUSTOM, so the profile is resent unchanged except for the role.
            loggedUserLiveData.value?.let { updateUserInfo(PutUserInfoRequest.fromUserInfo(it.copy(role = roleNames.values.last()))) }
        }
    }
}
