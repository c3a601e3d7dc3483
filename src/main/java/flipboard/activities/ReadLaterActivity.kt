/*
 * Lists the read-later services from the config registry, marks those the user has an account for
 * with a check, and starts the service login screen for a tapped service without one. services and
 * the adapter are filled together by load, so a row position picks its service. When the login
 * screen returns, the list is reloaded so a new check mark shows, and the screen may then close
 * itself.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.ConfigService
import flipboard.resources.R
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager

/**
 * The read-later services; tapping one that is not connected signs in to it. Started with
 * "finishOnSuccessfulLogin", it closes with RESULT_OK once a sign-in succeeds.
 */
class ReadLaterActivity : FlipboardActivity() {
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Kept in the adapter's row order and replaced as a whole on each load.
     */
    private var services: List<ConfigService> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_with_toolbar)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(R.string.read_later)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> onServiceClicked(services[position]) }
        findViewById<ViewGroup>(R.id.fragment_container).addView(list)
        load()
    }

    private fun load() {
        services = ConfigServiceRegistry.getReadLaterServices()
        val user = FlipboardManager.instance.user
        adapter.clear()
        adapter.addAll(services.map { service ->
            val name = service.displayName() ?: service.id
            // A service named X that has an account shows as "X ✓"; a service without a display
            // name shows its id instead.
            if (user.getAccountForService(service.id) != null) "$name ✓" else name
        })
    }

    private fun onServiceClicked(service: ConfigService) {
        // Tapping a connected service does nothing.
        if (FlipboardManager.instance.user.getAccountForService(service.id) != null) {
            return
        }
        val login = Intent(this, ServiceLoginActivity::class.java)
        login.putExtra("service", service.id)
        login.putExtra("viewSectionAfterSuccess", false)
        login.putExtra("extra_usage_login_opened_from", "read_later")
        startActivityForCallback(login, REQUEST_LOGIN) { _, resultCode, _ ->
            load()
            // The list reloads on any result, cancel included; only a successful login, with
            // finishOnSuccessfulLogin set on this screen's own intent, ends the screen with
            // RESULT_OK.
            if (resultCode == Activity.RESULT_OK && intent.getBooleanExtra("finishOnSuccessfulLogin", false)) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun getScreenName(): String = "read_later"

    companion object {
        private const val REQUEST_LOGIN = 1
    }
}
