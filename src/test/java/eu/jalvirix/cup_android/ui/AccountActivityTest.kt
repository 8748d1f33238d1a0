/*
 * Robolectric tests that run AccountActivity and its AccountViewModel against a MockWebServer on
 * port 8080, whose BackendStub dispatcher keeps the user and the password in memory. Each test
 * acts through the view model, then polls with until while idling the main looper, where LiveData
 * posts and main-thread coroutines run. It then checks both the screen's LiveData and the user the
 * backend holds.
 */
package eu.jalvirix.cup_android.ui

import android.database.DatabaseUtils
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import androidx.lifecycle.ViewModelProvider
import com.cnhi.fleet360.R
import eu.jalvirix.cup_android.cache.InfoCache
import eu.jalvirix.cup_android.data_storage.Db
import eu.jalvirix.cup_android.local.*
import eu.jalvirix.cup_android.models.api.user.*
import eu.jalvirix.cup_android.repositories.UserRepository
import eu.jalvirix.cup_android.view_model.*
import eu.jalvirix.cup_android.view_model.UserInfoViewModel.Country
import okhttp3.mockwebserver.MockWebServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    /**
     * Role DRIVER sits at index 1 of roleNames, which is why showsLoggedUser expects role index 1.
     */
    private val user = UserInfoResponse("Mario", "Rossi", "Acme", "DRIVER", "m@acme.it", "02 123", "IT", "LOM", GetStatesResponse("LOM"))
    private val stub = BackendStub(user, "secret")
    private val server = MockWebServer().apply { dispatcher = stub }
    private lateinit var activity: AccountActivity
    private lateinit var vm: AccountViewModel
    /**
     * Order matters: the first five line up by index with the setters in
     * editsReachBackendOneAfterAnother.
     */
    private val shown get() = vm.run { listOf(nameLiveData, surnameLiveData, companyLiveData, emailLiveData, phoneLiveData,
            roleIndexLiveData, countriesLiveData, statesLiveData) }

    @Before
    fun start() {
        server.start(8080)
        // Without the name the seed differs from the backend's user, so the wait below passes only
        // after the activity's fetch has replaced it.
        UserRepository.loggedUserLiveData.value = user.copy(name = null)
        activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[AccountViewModel::class.java]
        shown.forEach { it.observeForever {} }
        // Also waits for the country names and languages loaded at startup, so later checks do not
        // race those requests.
        until { UserRepository.loggedUserLiveData.value == user && vm.countryNamesLiveData.value != null && Cache.languages != null }
    }

    // An update left running would keep the shared mutex locked for the next test
    @After
    fun stop() {
        until { !UserRepository.updateMutex.isLocked }
        server.shutdown()
    }

    private fun until(check: () -> Boolean) {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds,
        // before failing.
        repeat(1000) { if (check()) return; shadowOf(getMainLooper()).idle(); Thread.sleep(10) }
        fail("timed out")
    }

    // The tag and the message of the dialog that AccountActivity shows after the action
    private fun dialog(action: () -> Unit): String {
        val old = vm.dialogLiveData.value
        action()
        // Compared by identity, so a dialog equal to the previous one still counts as new.
        until { vm.dialogLiveData.value !== old }
        return vm.dialogLiveData.value!!.tag + ": " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
    }

    @Test
    fun showsLoggedUser() {
        // The seeded null name was replaced by Mario, and the country comes back with its display
        // name Italy.
        assertEquals(listOf("Mario", "Rossi", "Acme", "m@acme.it", "02 123", 1, Country("Italy", "IT"), GetStatesResponse("LOM")), shown.map { it.value })
        assertTrue(vm.countryNamesLiveData.value!!.containsAll(listOf("Italy", "Japan")))
    }

    @Test
    fun editsReachBackendOneAfterAnother() {
        val edits = vm.run { listOf(::setName to ::getName, ::setSurname to ::getSurname, ::setCompany to ::getCompany, ::setEmail to ::getEmail, ::setPhone to ::getPhone) }
        // Each edit waits for both the getter and the shown field before the next one starts, so
        // one update never overlaps another.
        edits.forEachIndexed { i, (set, get) -> set("v$i"); until { get() == "v$i" && shown[i].value == "v$i" } }
        assertEquals(user.copy(name = "v0", surname = "v1", company = "v2", email = "v3", phone = "v4"), stub.user)
        val requests = server.requestCount
        // Null edits send nothing: after idling, the backend has seen no new request.
        edits.forEach { it.first(null) }
        shadowOf(getMainLooper()).idle()
        assertEquals(requests, server.requestCount)
    }

    @Test
    fun failedUpdateShowsErrorOnlyOffline() {
        // With the server gone every call fails, yet no dialog appears while a network is still
        // reported active; once none is active, the same failure shows the network error dialog.
        server.shutdown()
        val old = vm.dialogLiveData.value
        vm.setName("Luigi")
        until { !UserRepository.updateMutex.isLocked }
        assertSame(old, vm.dialogLiveData.value)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        assertEquals("NETWORK_ERROR: " + activity.getString(R.string.network_error_desc), dialog { vm.setName("Luigi") })
    }

    @Test
    fun newRoleSendsRoleOrCustomRole() {
        // Index 0 sends FLEET_MANAGER, and index 2 sends CUSTOM with no error; a role outside
        // roleNames then shows as Custom with the raw text in errorLiveData.
        vm.newRole(0)
        until { stub.user?.role == "FLEET_MANAGER" && vm.roleIndexLiveData.value == 0 }
        vm.newRole(2)
        until { stub.user?.role == "CUSTOM" && vm.roleIndexLiveData.value == 2 && vm.errorLiveData.value == null }
        UserRepository.loggedUserLiveData.value = user.copy(role = "Boss")
        until { vm.roleIndexLiveData.value == 2 && vm.errorLiveData.value == "Boss" }
    }

    @Test
    fun setsCountryAndState() {
        // The blank name is expected back as France, derived from the code FR.
        vm.setCountry(Country("", "FR"))
        until { vm.countriesLiveData.value == Country("France", "FR") }
        vm.setState(GetStatesResponse("IDF"))
        until { vm.statesLiveData.value == GetStatesResponse("IDF") }
        assertEquals(listOf("FR", "IDF"), listOf(stub.user?.country, stub.user?.state))
    }

    @Test
    fun loadsStatesOfCountryAndSendsCountry() {
        vm.getStatesForCountryAndEventuallyPostToBackend("US")
        // The backend lists CA and NY for US, and the country change clears the stored state.
        until { vm.statesListLiveData.value == listOf(GetStatesResponse("CA"), GetStatesResponse("NY")) && stub.user?.country == "US" && stub.user?.state == null }
        server.shutdown()
        vm.getStatesForCountryAndEventuallyPostToBackend("IT")
        until { vm.statesListLiveData.value == null }
    }

    @Test
    fun changesPasswordOnlyWhenOldMatchesAndNewRepeated() {
        // After the first change the password is new, so an old password of secret then fails, and
        // a repeat that differs fails too; both come back as 400.
        assertEquals("changePassword: " + activity.getString(R.string.change_password_success_desc), dialog { vm.changePassword("secret", "new", "new") })
        for ((old, new, repeat) in listOf(Triple("secret", "x", "x"), Triple("new", "x", "y")))
            assertEquals("changePasswordError: " + activity.getString(R.string.request_failed_desc, "400"), dialog { vm.changePassword(old, new, repeat) })
        assertEquals("new", stub.password)
    }

    @Test
    fun deleteAccountLogsOutOnlyOn204() {
        val db = Db.getInstance().writableDatabase.apply { execSQL("CREATE TABLE IF NOT EXISTS trips(id INTEGER)"); execSQL("INSERT INTO trips VALUES (1)") }
        InfoCache.cachedTrips = listOf(1)
        LocalRepository.preferences.edit().putString("token", "t").commit()
        // With no user the backend answers 404, so the error dialog shows and nothing is cleared
        // or closed.
        stub.user = null
        assertEquals("USER_DELETE_ACCOUNT_ERROR: " + activity.getString(R.string.delete_account_error_desc), dialog { vm.deleteAccount() })
        assertTrue(Cache.countries != null && InfoCache.cachedTrips != null && vm.getLoading().value == null && !activity.isFinishing)
        stub.user = user
        vm.deleteAccount()
        // On 204 the loading flag turns true, which makes the activity finish, and the tables are
        // emptied.
        until { vm.getLoading().value == true && DatabaseUtils.queryNumEntries(db, "trips") == 0L }
        assertTrue(stub.user == null && Cache.countries == null && InfoCache.cachedTrips == null && LocalRepository.preferences.all.isEmpty() && activity.isFinishing)
    }
}
