/*
 * Account screen: starts loading the logged user, turns each Dialog the view model posts into an
 * alert, and closes itself once the view model's loading flag becomes true.
 */
package eu.jalvirix.cup_android.ui

import android.app.AlertDialog
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import eu.jalvirix.cup_android.repositories.UserRepository
import eu.jalvirix.cup_android.view_model.AccountViewModel
import kotlinx.coroutines.launch

class AccountActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this)[AccountViewModel::class.java]
        lifecycleScope.launch { UserRepository.fetchLoggedUser() }
        viewModel.dialogLiveData.observe(this) {
            // The message is a string resource filled with the dialog's args; the title and the
            // button are resource ids too.
            AlertDialog.Builder(this).setTitle(it.title).setMessage(getString(it.message, *it.args.toTypedArray()))
                    .setPositiveButton(it.button, null).show()
        }
        viewModel.getLoading().observe(this) { if (it) finish() }
    }
}
