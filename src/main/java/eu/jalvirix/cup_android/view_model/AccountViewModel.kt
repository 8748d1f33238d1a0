/*
 * Backs an account screen for the logged-in user held by UserRepository.loggedUserLiveData,
 * exposing its fields as LiveData that each map that one source. Edits go through updateUser,
 * which copies the current user with one field changed and sends it while holding
 * UserRepository.updateMutex. Local fields are set only in success callbacks. Construction starts
 * loading countries and languages. Deleting the account clears local caches and database tables on
 * a 204 reply.
 */
package eu.jalvirix.cup_android.view_model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.cnhi.fleet360.R
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.cache.InfoCache
import eu.jalvirix.cup_android.data_storage.Db
import eu.jalvirix.cup_android.local.Cache
import eu.jalvirix.cup_android.local.LocalRepository
import eu.jalvirix.cup_android.models.api.user.GetStatesResponse
import eu.jalvirix.cup_android.models.api.user.PutChangePasswordRequest
import eu.jalvirix.cup_android.models.api.user.PutUserInfoRequest
import eu.jalvirix.cup_android.models.api.user.UserInfoResponse
import eu.jalvirix.cup_android.network.ApiResult
import eu.jalvirix.cup_android.network.ResponseHandler
import eu.jalvirix.cup_android.repositories.UserRepository
import eu.jalvirix.cup_android.ui.Logger
import eu.jalvirix.cup_android.utils.ResponseUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import okhttp3.ResponseBody
import timber.log.Timber
import java.util.Locale

class AccountViewModel : UserInfoViewModel() {

    /**
     * Only doLogout posts to this, always with true, after local data has been cleared.
     */
    private val loading: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * These copies are written only from updateUser success callbacks, so they hold the last value
     * the backend accepted. The exception is country, which setCountry sets directly.
     */
    private var name: String? = null
    private var surname: String? = null
    private var company: String? = null
    private var role: Int? = null
    private var email: String? = null
    private var phone: String? = null
    private var country: Country? = null
    private var states: GetStatesResponse? = null

    private val logger = Logger.forClass(AccountViewModel::class.java)

    private val errorLiveDataHolder = MutableLiveData<String?>()

    /**
     * Each Transformations.map recomputes whenever loggedUser emits, and only while it is
     * observed.
     */
    override val companyLiveData: LiveData<String?> = Transformations.map(loggedUser) { userInfoResponse ->
        userInfoResponse.company
    }

    override val errorLiveData: MutableLiveData<String?>
        get() = errorLiveDataHolder

    override val nameLiveData: LiveData<String?> = Transformations.map(loggedUser) { userInfoResponse ->
        userInfoResponse.name
    }

    override val surnameLiveData: LiveData<String?> = Transformations.map(loggedUser) { userInfoResponse ->
        userInfoResponse.surname
    }

    override val emailLiveData: LiveData<String?> = Transformations.map(loggedUser) { userInfoResponse ->
        userInfoResponse.email
    }

    /**
     * The cast works because Transformations.map returns a MediatorLiveData, which is a
     * MutableLiveData; that lets setCountry post to it. Each emission also calls setCountryCode
     * with the user's ISO code and false.
     */
    override val countriesLiveData: MutableLiveData<Country?> =
        Transformations.map(loggedUser) { userInfoResponse ->
            userInfoResponse.toCountry().also {
                setCountryCode(it.isoCode, false)
            }
        } as MutableLiveData<Country?>

    /**
     * Finds the index of the user's role value in roleNames' iteration order. For example, with
     * four entries whose second value matches the role, the result is 1 and the error is cleared.
     * An unknown role posts its raw text as the error and returns the last index, which newRole
     * treats as the custom role.
     */
    override val roleIndexLiveData: LiveData<Int?> = Transformations.map(loggedUser) { userInfoResponse ->
        val roles = UserRepository.roleNames

        if (roles.containsValue(userInfoResponse.role)) {
            val roleEntry = roles.toList().first { it.second == userInfoResponse.role }
            errorLiveData.postValue(null)
            roles.toList().indexOf(roleEntry)
        } else {
            errorLiveData.postValue(userInfoResponse.role)
            roles.size - 1
        }
    }

    /**
     * When ResponseUtils.isValid accepts the user's states, the selectable list is cleared, and
     * the mapped value is still the user's states.
     */
    override val statesLiveData: MutableLiveData<GetStatesResponse?> = Transformations.map(loggedUser) { userInfoResponse ->
        val states = userInfoResponse.states
        if (ResponseUtils.isValid(states)) {
            statesListLiveData.postValue(null)
        }
        states
    } as MutableLiveData<GetStatesResponse?>

    override val phoneLiveData: LiveData<String?> = Transformations.map(loggedUser) { userInfoResponse ->
        userInfoResponse.phone
    }

    /**
     * A getter with no backing field, so the property initializers above can read it even though
     * it is declared after them.
     */
    private val loggedUser: LiveData<UserInfoResponse>
        get() = UserRepository.loggedUserLiveData

    init {
        scope.launch {
            logger.log(Logger.Event.Init("init"))
            userRepository.getCountries()?.let {
                // An empty list posts null to countriesLiveData, but an empty names list is still
                // posted. A null result skips both.
                if (it.isEmpty()) {
                    countriesLiveData.postValue(null)
                }
                countryNamesLiveData.postValue(it.map { country -> country.name })
            }
            userRepository.getLanguages()
            logger.logEnd(Logger.Event.Init("init"))
        }
    }

    /**
     * Runs in GlobalScope so clearing the tables is not cancelled with the view model's scope.
     * loading is posted right away, without waiting for that clearing to finish.
     */
    private fun doLogout() {
        Cache.clear()
        InfoCache.cachedTrips = null
        InfoCache.cachedVehicles = null
        LocalRepository.clearData()
        GlobalScope.launch {
            Db.getInstance().moduleDatabase().clearTables()
        }
        loading.postValue(true)
    }

    private fun showDeleteAccountError() {
        showDialog(R.string.warning, R.string.delete_account_error_desc, R.string.ok, tag = "USER_DELETE_ACCOUNT_ERROR")
    }

    fun getLoading(): MutableLiveData<Boolean> = loading

    fun getCompany(): String? = company

    fun getEmail(): String? = email

    fun getName(): String? = name

    fun getPhone(): String? = phone

    fun getSurname(): String? = surname

    override fun isAccountDeleteEnabled() = false

    /**
     * Only a 204 status counts as success. A null response or any other code shows the error
     * dialog.
     */
    fun deleteAccount() {
        scope.launch {
            val listener = object : ResponseHandler.Listener {
                override fun onError(popup: Int?) {
                    showDeleteAccountError()
                }

                override fun onUnauthorized(popup: Int?) {
                    getResponseListener()
                }

                override fun onForbidden(popup: Int?) {
                    showDeleteAccountError()
                }

                override fun onResponseCode(code: Int) {}

                override fun consumesResponseCode(code: Int): Boolean = false
            }
            val response = userRepository.deleteAccount(listener)
            if (response?.code() == 204) {
                doLogout()
            } else {
                showDeleteAccountError()
            }
        }
    }

    /**
     * A null argument is ignored. If loggedUser has no value, updateUser receives null and sends
     * nothing. The same holds for the other field setters below.
     */
    fun setCompany(company: String?) {
        company?.let {
            updateUser(loggedUser.value?.copy(company = it), onSuccess = {
                this@AccountViewModel.company = it
            })
        }
    }

    fun setEmail(email: String?) {
        email?.let {
            updateUser(loggedUser.value?.copy(email = it), onSuccess = {
                this@AccountViewModel.email = it
            })
        }
    }

    fun setName(name: String?) {
        name?.let {
            updateUser(loggedUser.value?.copy(name = it), onSuccess = {
                this@AccountViewModel.name = it
            })
        }
    }

    fun setPhone(phone: String?) {
        phone?.let {
            updateUser(loggedUser.value?.copy(phone = it), onSuccess = {
                this@AccountViewModel.phone = it
            })
        }
    }

    fun setSurname(surname: String?) {
        surname?.let {
            updateUser(loggedUser.value?.copy(surname = it), onSuccess = {
                this@AccountViewModel.surname = it
            })
        }
    }

    /**
     * The position indexes the list form of roleNames. For example, with four names, 3 starts
     * setCustomRole, while 1 sends the second value of entry 1 and stores 1 in role on success.
     */
    fun newRole(position: Int?) {
        Timber.d("New role: $position")
        position?.let {
            // The last entry of the role list stands for a custom role
            if (it == (UserRepository.roleNames.size - 1)) {
                scope.launch {
                    UserRepository.setCustomRole()
                }
                Timber.d("Custom role: $position")
            } else {
                updateUser(loggedUser.value?.copy(role = UserRepository.roleNames.toList()[position].second), onSuccess = {
                    role = position
                })
            }
        }
    }

    /**
     * Only local: nothing is sent to the backend. The display name comes from the device's default
     * locale, so an isoCode of "FR" becomes "France" under an English locale.
     */
    fun setCountry(country: Country?) {
        this.country = country
        this.country?.also {
            val displayCountry = Locale("", it.isoCode).displayCountry
            countriesLiveData.postValue(Country(displayCountry, it.isoCode))
        }
    }

    /**
     * The country sent is taken from the selected country, then from the user's stored country,
     * and otherwise is the literal "IT" with a warning logged. On success the whole state response
     * is kept in states.
     */
    fun setState(state: GetStatesResponse?) {
        state?.also {
            updateUser(loggedUser.value?.copy(
                    country = country?.isoCode ?: loggedUser.value?.country ?: "IT".also { _ ->
                        Timber.w("Missing country code for ${loggedUser.value}")
                    },
                    state = it.stateCode), onSuccess = {
                states = it
            })
        }
    }

    /**
     * Clears the user's state on the backend when the fetched states are valid or an empty list.
     * The list, which may be null, is always posted and statesLiveData is reset to null.
     * updateUser launches its own coroutine, so these posts do not wait for the send.
     */
    fun getStatesForCountryAndEventuallyPostToBackend(isoCode: String): Job = scope.launch {
        val states = userRepository.getStatesForCountry(isoCode)
        if (ResponseUtils.isValid(states) || states?.isEmpty() == true)
            updateUser(loggedUser.value?.copy(country = isoCode, state = null))
        statesListLiveData.postValue(states?.toList())
        statesLiveData.postValue(null)
    }

    // Sends the user info while holding the repository's update lock
    private fun updateUser(userInfoResponse: UserInfoResponse?, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null) {
        logger.log(Logger.Event.UpdatingUser("updating_user"))
        scope.launch {
            UserRepository.updateMutex.withLock {
                userInfoResponse?.also {
                    when (sendUserInfo(it)) {
                        is ApiResult.Success -> onSuccess?.invoke()
                        is ApiResult.Failure<*> -> {
                            if (!CupApp.getInstance().isConnected()) {
                                getResponseListener().onError()
                            } else {
                                onFailure?.invoke()
                            }
                        }
                    }
                }
            }
            logger.logEnd(Logger.Event.UpdatingUser("updating_user"))
        }
    }

    /**
     * Converts the full user info into a PutUserInfoRequest, so every field is sent, not just the
     * changed one.
     */
    suspend fun sendUserInfo(userInfoResponse: UserInfoResponse): ApiResult<ResponseBody> =
            userRepository.updateUserInfo(PutUserInfoRequest.fromUserInfo(userInfoResponse))

    /**
     * Success needs ResponseUtils.hasValue, a non-null response and status 200. Otherwise the
     * failure dialog shows the status code, or "null" when there was no response, because toString
     * on a null Int? gives that text.
     */
    fun changePassword(oldPassword: String, newPassword: String, repeatPassword: String) {
        scope.launch {
            val changePasswordResponse = userRepository.changePassword(PutChangePasswordRequest(oldPassword,
                    newPassword, repeatPassword))
            if (ResponseUtils.hasValue(changePasswordResponse) && changePasswordResponse != null && changePasswordResponse.code() == 200) {
                showDialog(R.string.change_password_success_title, R.string.change_password_success_desc, R.string.ok,
                        tag = "changePassword")
            } else
                showDialog(R.string.request_failed_title, R.string.request_failed_desc, R.string.ok,
                        listOf(changePasswordResponse?.code().toString()), "changePasswordError")
        }
    }

    /**
     * Forwards to Timber at debug level.
     */
    override fun logMessage(message: String) {
        Timber.d(message)
    }
}
