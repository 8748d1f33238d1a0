/*
 * Base for profile screens: subclasses supply the field LiveData, while this class owns the
 * country and state lists and the dialog stream. Its work runs in viewModelScope through
 * UserRepository, and failures become a warning dialog through the listener that
 * getResponseListener builds for ResponseHandler.
 */
package eu.jalvirix.cup_android.view_model

import androidx.lifecycle.*
import com.cnhi.fleet360.R
import eu.jalvirix.cup_android.models.api.user.*
import eu.jalvirix.cup_android.network.ResponseHandler
import eu.jalvirix.cup_android.repositories.UserRepository
import kotlinx.coroutines.launch
import java.util.Locale

abstract class UserInfoViewModel : ViewModel() {

    data class Country(val name: String, val isoCode: String)

    /**
     * title, message and button are string resource ids that AccountActivity resolves; tag names
     * which dialog this is.
     */
    data class Dialog(val title: Int, val message: Int, val button: Int, val args: List<String>, val tag: String)

    protected val scope = viewModelScope
    protected val userRepository = UserRepository
    private var countryCode: String? = null

    abstract val companyLiveData: LiveData<String?>
    abstract val errorLiveData: MutableLiveData<String?>
    abstract val nameLiveData: LiveData<String?>
    abstract val surnameLiveData: LiveData<String?>
    abstract val emailLiveData: LiveData<String?>
    abstract val countriesLiveData: MutableLiveData<Country?>
    abstract val roleIndexLiveData: LiveData<Int?>
    abstract val statesLiveData: MutableLiveData<GetStatesResponse?>
    abstract val phoneLiveData: LiveData<String?>
    val statesListLiveData = MutableLiveData<List<GetStatesResponse>?>()
    val countryNamesLiveData = MutableLiveData<List<String>>()
    val dialogLiveData = MutableLiveData<Dialog>()

    abstract fun isAccountDeleteEnabled(): Boolean

    abstract fun logMessage(message: String)

    /**
     * With country IT and an English locale the name is Italy; a null country gives an empty code
     * and name.
     */
    protected fun UserInfoResponse.toCountry() = Country(Locale("", country.orEmpty()).displayCountry, country.orEmpty())

    fun setCountryCode(isoCode: String, loadStates: Boolean) {
        countryCode = isoCode
        // A failed fetch posts null, which clears the list instead of keeping the last country's
        // states.
        if (loadStates) scope.launch { statesListLiveData.postValue(userRepository.getStatesForCountry(isoCode)?.toList()) }
    }

    fun showDialog(title: Int, message: Int, button: Int, args: List<String> = emptyList(), tag: String) =
            dialogLiveData.postValue(Dialog(title, message, button, args, tag))

    fun getResponseListener(): ResponseHandler.Listener = object : ResponseHandler.Listener {
        // onUnauthorized and onForbidden are not overridden, so 401 and 403 also end here and show
        // the generic network error unless a popup id is given.
        override fun onError(popup: Int?) = showDialog(R.string.warning, popup ?: R.string.network_error_desc, R.string.ok, tag = "NETWORK_ERROR")

        override fun onResponseCode(code: Int) {}

        override fun consumesResponseCode(code: Int) = false
    }
}
