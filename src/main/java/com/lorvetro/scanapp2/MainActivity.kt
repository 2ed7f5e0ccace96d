/*
 * Drives a client that renders menus, grids, input forms, info screens and toasts returned by
 * ApiManager, and keeps a stack of visited endpoints in NavigationManager. Every request goes
 * through callApi: it updates the stack from addToStack, replaceStack and the previous response
 * type, then displayResponse swaps the view in mainContainer and records which screen receives
 * scans. Barcodes arrive as broadcasts while the activity is resumed. handleScan routes them to
 * the active input, grid or info screen, and each of those builds POST data with a barcode entry
 * and calls callApi again. UIRenderer reports taps, choices, grid actions, cell edits, form
 * submits and image-field requests through callbacks wired in setupUI. onCreate must run
 * setupManagers, setupUI and setupImageLaunchers in that order before any request is made.
 */
package com.lorvetro.scanapp2

import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * All managers are lateinit and are assigned in onCreate: setupManagers creates most of them
     * and setupUI creates scannerManager and uiRenderer. Reading one earlier throws
     * UninitializedPropertyAccessException. scannerReceiver is created again on every onResume.
     */
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var apiManager: ApiManager
    internal lateinit var uiRenderer: UIRenderer
    private lateinit var navigationManager: NavigationManager
    private lateinit var scannerManager: ScannerManager
    private lateinit var imageManager: ImageManager
    private lateinit var scannerReceiver: ScannerReceiver

    /**
     * mainContainer holds the current screen and is emptied and refilled by showContainer.
     * cameraContainer holds surfaceView for the camera scanner. The two are toggled so that
     * exactly one of them is visible.
     */
    private lateinit var mainContainer: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var cameraContainer: FrameLayout
    private lateinit var surfaceView: SurfaceView

    /**
     * At most one of these three is non-null. displayResponse sets the one matching the shown
     * screen and clears the others, a menu clears all three, and a toast leaves them as they were.
     * handleScan reads them to decide where a barcode goes.
     */
    private var currentInputResponse: ApiResponse.InputResponse? = null
    private var currentGridResponse: ApiResponse.GridResponse? = null
    private var currentInfoResponse: ApiResponse.InfoResponse? = null

    /**
     * The last accepted barcode and its time in milliseconds, used by isDuplicate. Rejected
     * repeats do not update them.
     */
    private var lastCode = ""
    private var lastTime = 0L

    /**
     * currentPhotoPath is the camera output file created by captureImage, and currentImageField
     * names the form field waiting for a picture. Both are cleared when the camera launcher
     * returns. currentImageField is also cleared by the gallery launcher and when the source
     * dialog is cancelled.
     */
    private var currentPhotoPath: String? = null
    internal var currentImageField: String? = null

    private var isFormWithBarcodeActive = false
    /**
     * Set by UIRenderer's onRowSelected callback with the cell values of the tapped row.
     */
    private var currentActiveRow: List<String>? = null

    /**
     * The simple class name of the last non-toast response, e.g. "GridResponse". callApi compares
     * it with the new response to choose between replacing and pushing the stack top. It is reset
     * to null when NavigationManager asks to load the menu.
     */
    private var lastResponseType: String? = null

    /**
     * Registered in setupImageLaunchers during onCreate, because the Activity Result API needs
     * registration before the activity is started. captureImage and pickImage launch them later.
     */
    private lateinit var takePictureLauncher: ActivityResultLauncher<Uri>
    private lateinit var pickImageLauncher: ActivityResultLauncher<String>

    companion object {
        private const val TAG = "MainActivity"

        /**
         * The settings dialog's "Zapisz" (MainActivityDialogListener): stores what the dialog shows.
         */
        fun confirmDialog(
            activity: MainActivity,
            apiUrlInput: EditText,
            apiKeyInput: EditText,
            soundSwitch: SwitchCompat,
            vibrationSwitch: SwitchCompat,
            scales: Array<String>,
            fontScaleSpinner: Spinner,
            tableFontScaleSpinner: Spinner,
            dialog: DialogInterface,
            which: Int
        ) {
            // Runs with the activity as receiver so that its private managers and loadMainMenu are
            // reachable; a companion object may use private members of its outer class. The URL
            // and key are trimmed before they are stored.
            with(activity) {
                preferencesManager.apiUrl = apiUrlInput.text.toString().trim()
                preferencesManager.apiKey = apiKeyInput.text.toString().trim()
                preferencesManager.soundEnabled = soundSwitch.isChecked
                preferencesManager.vibrationEnabled = vibrationSwitch.isChecked
                // Both spinners show the same scales array, so the selected position indexes
                // straight back into it. For example, position 3 stores 1.15f.
                preferencesManager.fontScale = scales[fontScaleSpinner.selectedItemPosition].toFloat()
                preferencesManager.tableFontScale = scales[tableFontScaleSpinner.selectedItemPosition].toFloat()

                Toast.makeText(activity, "✅ Ustawienia zapisane", Toast.LENGTH_SHORT).show()

                // Loads the menu right away only when nothing has been navigated yet and a URL is
                // set. One such case is after the first-time setup dialog, where onCreate showed
                // no screen at all. With a non-empty stack the current screen stays.
                if (navigationManager.isEmpty() && preferencesManager.apiUrl.isNotEmpty()) {
                    loadMainMenu()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate")

        // Order matters. setupManagers creates preferencesManager, apiManager and
        // navigationManager, which setupUI passes on to ScannerManager and UIRenderer. setupUI
        // also assigns progressBar, which the progress callback of apiManager writes when a
        // request starts.
        setupManagers()
        setupUI()
        setupImageLaunchers()

        // Pierwsza konfiguracja lub ekran powitalny
        if (preferencesManager.apiUrl.isEmpty()) {
            // With no API URL stored, only the non-cancellable setup dialog is shown, and the main
            // container stays empty until settings are saved.
            showFirstTimeSetup()
        } else {
            showWelcomeScreen()
        }
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume - registering scanner receiver")

        // A new receiver is created on each resume with handleScan as its callback. It is
        // unregistered in onPause, so barcodes are handled only while the activity is in the
        // foreground.
        scannerReceiver = ScannerReceiver { code ->
            handleScan(code)
        }

        val filter = IntentFilter("scan.rcv.message")
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver. On recent
        // Android versions, registering a receiver for non-system broadcasts requires either this
        // flag or RECEIVER_NOT_EXPORTED.
        registerReceiver(scannerReceiver, filter, Context.RECEIVER_EXPORTED)

        Log.d(TAG, "Scanner receiver registered")
    }

    override fun onPause() {
        super.onPause()

        Log.d(TAG, "onPause - unregistering scanner receiver")

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. The catch logs the error instead of letting it escape onPause.
            unregisterReceiver(scannerReceiver)
            Log.d(TAG, "Scanner receiver unregistered")
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering scanner receiver", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tells scannerManager to release its resources once the activity is destroyed.
        scannerManager.release()
    }

    // ===== OBSŁUGA SKANOWANIA =====
    private fun handleScan(code: String) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "📷 HANDLE SCAN")
        Log.d(TAG, "   Code: '$code'")

        // Sprawdź duplikaty (300ms okno)
        if (isDuplicate(code)) {
            Log.w(TAG, "   ⚠️ Duplicate scan ignored (within 300ms)")
            Log.d(TAG, "═══════════════════════════════════════")
            return
        }

        Log.d(TAG, "   ✅ New scan accepted")

        // Sprawdź aktywny formularz
        val input = currentInputResponse
        val grid = currentGridResponse
        val info = currentInfoResponse

        // The three fields are copied into locals first so that smart casts work on these mutable
        // properties. The order gives an input form priority over a grid, and a grid over an info
        // screen. With none set, e.g. on the menu, the code is only shown in a toast.
        when {
            input != null -> {
                Log.d(TAG, "   Active form: InputResponse")
                handleScanForInput(code, input)
            }
            grid != null -> {
                Log.d(TAG, "   Active form: GridResponse")
                handleScanForGrid(code, grid)
            }
            info != null -> {
                Log.d(TAG, "   Active form: InfoResponse")
                handleScanForInfo(code, info)
            }
            else -> {
                Log.w(TAG, "   ⚠️ No active form, ignoring scan")
                // runOnUiThread posts the toast to the main thread in case handleScan is called
                // from another thread.
                runOnUiThread {
                    Toast.makeText(this, "📷 Zeskanowano: $code", Toast.LENGTH_SHORT).show()
                }
            }
        }

        Log.d(TAG, "═══════════════════════════════════════")
    }

    /**
     * Treats a code as a repeat only when it equals the last accepted code and arrives less than
     * 300 ms after it. Rejected repeats do not move lastTime, so the window counts from the first
     * accepted read. For example, "A" at 0 ms is accepted, "A" at 200 ms is dropped, and "A" at
     * 350 ms is accepted again. A different code is always accepted.
     */
    private fun isDuplicate(code: String): Boolean {
        val now = System.currentTimeMillis()
        val isDup = code == lastCode && (now - lastTime) < 300

        if (!isDup) {
            lastCode = code
            lastTime = now
        }

        return isDup
    }

    // ===== INPUT FORM =====
    private fun handleScanForInput(code: String, response: ApiResponse.InputResponse) {
        Log.d(TAG, "   Input form - preparing data")
        Log.d(TAG, "   Form name: ${response.name ?: "unnamed"}")
        Log.d(TAG, "   Submit params: ${response.submit.params}")

        // Entries are written in a fixed order, and later keys overwrite earlier ones: _form from
        // the form name, then submit params, then field values, then barcode. A field or param
        // named barcode therefore always ends up holding the scanned code.
        val data = mutableMapOf<String, Any?>()

        response.name?.let { data["_form"] = it; Log.d(TAG, "   ✅ Added _form: $it") }

        response.submit.params?.forEach {
            data[it.key] = it.value
            Log.d(TAG, "   ✅ Added param from submit: ${it.key} = ${it.value}")
        }

        // Dodaj dane z formularza
        uiRenderer.formFields.forEach { (name, view) ->
            val fieldConfig = uiRenderer.formFieldsConfig[name]

            val value = when {
                // Hidden fields keep their value in the view's tag rather than in visible text, so
                // they are checked first whatever their view type. A tag that is not a String
                // becomes an empty string. Checkboxes put a Boolean into the data, not a string.
                fieldConfig?.type == "hidden" -> view.tag as? String ?: ""
                view is EditText -> view.text.toString()
                view is Spinner -> view.selectedItem?.toString() ?: ""
                view is CheckBox -> view.isChecked
                // A LinearLayout is treated as an image field. It sends the base64 string stored
                // in imageFieldsData, or an empty string when no picture has been chosen.
                view is LinearLayout -> {
                    // Image field
                    if (uiRenderer.imageFieldsData.containsKey(name)) {
                        uiRenderer.imageFieldsData[name]?.base64 ?: ""
                    } else ""
                }
                else -> ""
            }

            if (value != null) {
                data[name] = value
            }
        }

        // DODAJ BARCODE
        data["barcode"] = code
        Log.d(TAG, "   ✅ Added barcode to data: $code")

        Log.d(TAG, "   Submitting to: ${response.submit.api}")
        // The result is pushed as a new screen, or replaces the top when endpoint and response
        // type match in callApi. A normal form submit instead replaces the stack.
        callApi(response.submit.api, data, addToStack = true, replaceStack = false)
    }

    // ===== GRID =====
    private fun handleScanForGrid(code: String, response: ApiResponse.GridResponse) {
        Log.d(TAG, "   Grid form")
        Log.d(TAG, "   Grid title: ${response.title}")
        Log.d(TAG, "   Grid submit: ${response.submit}")

        val data = mutableMapOf<String, Any?>()

        // Pobierz aktualny endpoint ze stosu
        val currentEndpoint = navigationManager.getCurrentEndpoint()
        // The grid's endpoint comes from the stack top, not from the response. With an empty stack
        // there is nowhere to send the code, so it is only shown in a toast.
        if (currentEndpoint == null) {
            Log.w(TAG, "   ⚠️ No current endpoint in stack")
            runOnUiThread {
                Toast.makeText(this, "📷 $code", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // Usuń parametry query z endpoint (np. ?search=...)
        val baseEndpoint = currentEndpoint.split("?").first()

        // Wyciągnij _form (bez wiodącego / i bez .prg)
        val form = baseEndpoint
            .removePrefix("/")
            .removeSuffix(".prg")

        // Worked example: a stack top of "/stock.prg?search=abc" gives baseEndpoint "/stock.prg"
        // and _form "stock". Only a leading slash and a .prg suffix are removed to form the name.
        if (form.isNotEmpty()) {
            data["_form"] = form
            Log.d(TAG, "   ✅ Added _form: $form")
        }

        // Dodaj parametry z submit (jeśli są)
        response.submit?.params?.forEach {
            data[it.key] = it.value
            Log.d(TAG, "   ✅ Added submit param: ${it.key} = ${it.value}")
        }

        // Dodaj barcode
        data["barcode"] = code
        Log.d(TAG, "   ✅ Added barcode: $code")
        // The scan is posted to the grid's endpoint without its query string. Submit params and
        // the barcode travel as POST data. If the reply is again a grid, callApi sees the same
        // base endpoint and response type and replaces the top instead of pushing.
        Log.d(TAG, "   Calling endpoint: $baseEndpoint")
        Log.d(TAG, "   ✅ Full data: $data")

        // Wywołaj endpoint
        callApi(baseEndpoint, data, addToStack = true)
    }

    // ===== INFO FORM =====
    private fun handleScanForInfo(code: String, response: ApiResponse.InfoResponse) {
        Log.d(TAG, "   Info form")
        Log.d(TAG, "   Info title: ${response.title}")

        // The first choice with a non-empty api becomes the scan target; choices without one are
        // skipped.
        val submitChoice = response.choices.firstOrNull { !it.api.isNullOrEmpty() }

        if (submitChoice?.api != null) {
            val data = mutableMapOf<String, Any?>()

            // Pobierz aktualny endpoint ze stosu
            val currentEndpoint = navigationManager.getCurrentEndpoint()

            // Wyciągnij _form (bez wiodącego / i bez .prg)
            val form = currentEndpoint
                ?.split("?")     // usuń query jeśli istnieje
                ?.first()
                ?.removePrefix("/")
                ?.removeSuffix(".prg")

            // _form is derived the same way as in handleScanForGrid. Here a missing stack top only
            // leaves _form out instead of stopping the scan.
            if (!form.isNullOrEmpty()) {
                data["_form"] = form
                Log.d(TAG, "   ✅ Added _form: $form")
            }

            // Dodaj parametry z choice (jeśli są)
            submitChoice.params?.forEach {
                data[it.key] = it.value
                Log.d(TAG, "   ✅ Added param from choice: ${it.key} = ${it.value}")
            }

            // Dodaj barcode
            data["barcode"] = code
            Log.d(TAG, "   ✅ Added barcode to data: $code")
            // Both stack flags are false here, so callApi leaves the stack unchanged whatever
            // comes back. The reply still replaces the screen and updates lastResponseType.
            Log.d(TAG, "   Calling info API: ${submitChoice.api}")
            Log.d(TAG, "   ✅ Full data: $data")

            // Wywołaj API
            callApi(submitChoice.api, data, addToStack = false)
        } else {
            Log.w(TAG, "   ⚠️ Info has no choice with API")
            runOnUiThread {
                Toast.makeText(this, "📷 $code", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ===== BACK BUTTON =====
    override fun onBackPressed() {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "🔙 BACK BUTTON PRESSED")
        Log.d(TAG, "   Current stack: ${navigationManager.getFullStack()}")
        Log.d(TAG, "   Stack size: ${navigationManager.getStackSize()}")
        Log.d(TAG, "   Scanner active: ${scannerManager.isActive()}")

        // When the scanner is active, one press stops the camera, shows the main container again
        // and steps the stack back. Otherwise back steps through the stack. Only with an empty
        // stack does the press go to the default handling.
        when {
            scannerManager.isActive() -> {
                Log.d(TAG, "   Action: Stop scanner and navigate back")
                scannerManager.stopCamera()
                hideCameraContainer()
                navigationManager.navigateBack()
            }
            !navigationManager.isEmpty() -> {
                Log.d(TAG, "   Action: Navigate back (stack not empty)")
                navigationManager.navigateBack()
            }
            else -> {
                Log.d(TAG, "   Action: Exit app (stack empty)")
                super.onBackPressed()
            }
        }

        Log.d(TAG, "═══════════════════════════════════════")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // ===== SETUP MANAGERS =====
    private fun setupManagers() {
        preferencesManager = PreferencesManager(this)

        // The progress callback switches to the UI thread and reads progressBar only when a
        // request toggles it, which happens after setupUI has assigned it.
        apiManager = ApiManager(preferencesManager) { show ->
            runOnUiThread {
                progressBar.visibility = if (show) View.VISIBLE else View.GONE
            }
        }

        // Navigation replays stored requests through callApi. For back navigation addToStack is
        // false, so the revisited endpoint is not pushed again. onLoadMenu clears lastResponseType
        // so the menu reply is never compared with the type of the screen that was left.
        navigationManager = NavigationManager(
            onNavigate = { endpoint, postData, isBack ->
                callApi(endpoint, postData, !isBack)
            },
            onShowWelcome = {
                showWelcomeScreen()
            },
            onLoadMenu = {
                lastResponseType = null  // ✅ WYCZYŚĆ przy powrocie do menu
                loadMainMenu()
            }
        )

        imageManager = ImageManager(this)
    }

    // ===== SETUP UI =====
    private fun setupUI() {
        // Root container
        val rootContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // fitsSystemWindows pads the root by the system bars so that content is not drawn
            // under them.
            fitsSystemWindows = true
        }

        // Main container
        mainContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        rootContainer.addView(mainContainer)

        // Progress bar
        progressBar = ProgressBar(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            visibility = View.GONE
        }
        rootContainer.addView(progressBar)

        // Camera container
        cameraContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
        }

        surfaceView = SurfaceView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        cameraContainer.addView(surfaceView)

        // Camera close button
        Button(this).apply {
            text = "❌ Zamknij"
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ).apply {
                bottomMargin = 32
            }
            // Closing by button does the same as pressing back while scanning: stop the camera,
            // show the main container again and step the stack back.
            setOnClickListener {
                scannerManager.stopCamera()
                hideCameraContainer()
                navigationManager.navigateBack()
            }
            cameraContainer.addView(this)
        }

        // A FrameLayout stacks its children in the order they are added. The progress bar
        // therefore sits above the screen content, and the camera container, added last, covers
        // both when it is visible.
        rootContainer.addView(cameraContainer)
        setContentView(rootContainer)

        // Initialize managers
        scannerManager = ScannerManager(this, surfaceView, preferencesManager)

        // Built only after setContentView, because it takes the managers from setupManagers, just
        // as scannerManager needs surfaceView. User actions on rendered screens come back through
        // these callbacks.
        uiRenderer = UIRenderer(
            activity = this,
            preferencesManager = preferencesManager,
            imageManager = imageManager,
            onMenuAction = { handleMenuAction(it) },
            onChoice = { handleChoice(it) },
            onGridAction = { action, row -> handleGridAction(action, row) },
            onEditCell = { config, value, row -> handleEditCell(config, value, row) },
            onFormSubmit = { api, data ->
                val shouldPush = data["_push"] == "1"
                val cleanData = data.toMutableMap().apply { remove("_push") }

                if (shouldPush) {
                    // Formularz z wyszukiwarki - PUSH (dodaj do stosu)
                    Log.d(TAG, "📤 Form Submit → PUSH (search form)")
                    // A _push value of "1" marks a search form whose result stacks on top, and the
                    // marker is stripped from the data before sending. Any other submit passes
                    // replaceStack. callApi turns that into replaceToRoot for a grid reply and
                    // into replacing only the top entry for other replies.
                    callApi(api, cleanData, addToStack = true)
                } else {
                    // Pozostałe formularze - REPLACE TO ROOT
                    Log.d(TAG, "📤 Form Submit → REPLACE TO ROOT")
                    callApi(api, cleanData, addToStack = false, replaceStack = true)
                }
            },
            onImageFieldAction = { fieldName, _, _ ->
                currentImageField = fieldName
                showImageSourceDialog()
            },
            onRowSelected = { row ->
                currentActiveRow = row  // przypisz aktywny wiersz
                Log.d(TAG, "📌 Active row selected: $row")
            }
        )
    }

    private fun setupImageLaunchers() {
        // TakePicture only reports whether the camera wrote to the given Uri. The image is read
        // back from currentPhotoPath, which captureImage set before launching. The toast appears
        // as soon as handleCapturedImage returns, and both pending fields are cleared on every
        // return, success or not.
        takePictureLauncher = registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success ->
            if (success && currentPhotoPath != null && currentImageField != null) {
                imageManager.handleCapturedImage(currentPhotoPath!!, CapturedImageCallback(this))
                Toast.makeText(this@MainActivity, "✅ Zdjęcie zapisane", Toast.LENGTH_SHORT).show()
            }
            currentPhotoPath = null
            currentImageField = null
        }

        // GetContent returns null when the user backs out of the picker. In that case nothing is
        // handed to imageManager and only the pending field is cleared.
        pickImageLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            if (uri != null && currentImageField != null) {
                imageManager.handleSelectedImage(uri, SelectedImageCallback(this))
                Toast.makeText(this@MainActivity, "✅ Zdjęcie wybrane", Toast.LENGTH_SHORT).show()
            }
            currentImageField = null
        }
    }

    // ===== UI - WELCOME & SETTINGS =====
    private fun showWelcomeScreen() {
        // Text sizes are base sizes in sp multiplied by the stored font scale. With a scale of
        // 1.15, the title becomes 32 × 1.15 = 36.8 sp.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(32, 32, 32, 32)
        }

        TextView(this).apply {
            text = "📱 ScanApp"
            textSize = 32f * preferencesManager.fontScale
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
            layout.addView(this)
        }

        TextView(this).apply {
            text = "Wersja aplikacji: 1.1.27"
            textSize = 10f * preferencesManager.fontScale
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
            layout.addView(this)
        }

        Button(this).apply {
            text = "🚀 Rozpocznij"
            textSize = 18f * preferencesManager.fontScale
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 16
            }
            // Start always goes through loadMainMenu, which empties the stack before requesting
            // the menu.
            setOnClickListener {
                loadMainMenu()
            }
            layout.addView(this)
        }

        Button(this).apply {
            text = "⚙️ Ustawienia"
            textSize = 18f * preferencesManager.fontScale
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setOnClickListener {
                showSettingsDialog()
            }
            layout.addView(this)
        }

        showContainer(layout)
    }

    /**
     * The dialog cannot be cancelled, so its only exit is the settings dialog.
     */
    private fun showFirstTimeSetup() {
        AlertDialog.Builder(this).apply {
            setTitle("⚙️ Pierwsza konfiguracja")
            setMessage("Skonfiguruj połączenie z API")
            setPositiveButton("Ustawienia") { _, _ ->
                showSettingsDialog()
            }
            setCancelable(false)
            show()
        }
    }

    private fun showSettingsDialog() {
        // Inflated with a null parent because AlertDialog supplies its own container through
        // setView.
        val dialogView = layoutInflater.inflate(R.layout.settings_layout, null)

        val apiUrlInput = dialogView.findViewById<EditText>(R.id.settings_api_url)
        val apiKeyInput = dialogView.findViewById<EditText>(R.id.settings_api_key)
        val soundSwitch = dialogView.findViewById<SwitchCompat>(R.id.settings_sound)
        val vibrationSwitch = dialogView.findViewById<SwitchCompat>(R.id.settings_vibration)
        val fontScaleSpinner = dialogView.findViewById<Spinner>(R.id.settings_font_scale)
        val tableFontScaleSpinner = dialogView.findViewById<Spinner>(R.id.settings_table_font_scale)

        apiUrlInput.setText(preferencesManager.apiUrl)
        apiKeyInput.setText(preferencesManager.apiKey)
        soundSwitch.isChecked = preferencesManager.soundEnabled
        vibrationSwitch.isChecked = preferencesManager.vibrationEnabled

        // Font scales are kept as strings and matched through Float.toString(). A stored 1.0f
        // finds "1.0" at index 2, and 0.75f finds index 0.
        val scales = arrayOf("0.75", "0.9", "1.0", "1.15", "1.3")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, scales)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        fontScaleSpinner.adapter = adapter
        fontScaleSpinner.setSelection(scales.indexOf(preferencesManager.fontScale.toString()))

        // Both spinners share one adapter over the same array, which keeps positions identical for
        // the index lookup in confirmDialog.
        tableFontScaleSpinner.adapter = adapter
        tableFontScaleSpinner.setSelection(scales.indexOf(preferencesManager.tableFontScale.toString()))

        AlertDialog.Builder(this).apply {
            setTitle("⚙️ Ustawienia")
            setView(dialogView)
            // The listener is built from the same views and scales array that confirmDialog takes
            // as parameters.
            setPositiveButton("💾 Zapisz", MainActivityDialogListener(
                this@MainActivity, apiUrlInput, apiKeyInput, soundSwitch, vibrationSwitch,
                scales, fontScaleSpinner, tableFontScaleSpinner
            ))
            // Cancel passes a null listener, so the dialog just closes and nothing is saved.
            setNegativeButton("Anuluj", null)
            show()
        }
    }

    // ===== API CALLS =====
    private fun loadMainMenu() {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "🏠 LOAD MAIN MENU")
        Log.d(TAG, "   Stack BEFORE clear: ${navigationManager.getFullStack()}")

        // The stack is emptied before the request. When the menu arrives, callApi finds no current
        // endpoint, so sameEndpoint is false and the menu is pushed as the only entry. If the
        // request fails, the stack stays empty.
        navigationManager.clear()

        Log.d(TAG, "   Stack AFTER clear: ${navigationManager.getFullStack()}")
        Log.d(TAG, "   Calling API: /menu.prg")
        Log.d(TAG, "═══════════════════════════════════════")

        callApi("/menu.prg")
    }

    /**
     * The stack changes only inside onSuccess, so a failed call shows an error and leaves the
     * stack and the current screen as they were. replaceStack takes precedence over addToStack,
     * and with both false the stack is untouched. The defaults push, which menu taps and plain
     * choices rely on.
     */
    internal fun callApi(endpoint: String, postData: Map<String, Any?>? = null, addToStack: Boolean = true, replaceStack: Boolean = false) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "📡 CALL API")
        Log.d(TAG, "   Endpoint: $endpoint")
        Log.d(TAG, "   Has POST data: ${postData != null}")
        Log.d(TAG, "   Add to stack: $addToStack")
        Log.d(TAG, "   Replace stack: $replaceStack")
        postData?.let { Log.d(TAG, "   POST data: $it") }
        Log.d(TAG, "═══════════════════════════════════════")

        apiManager.callApi(
            endpoint = endpoint,
            postData = postData,
            onSuccess = { response ->
                Log.d(TAG, "✅ API SUCCESS: ${response::class.java.simpleName}")

                val currentResponseType = response::class.java.simpleName

                // 🔒 Toast nigdy nie zmienia stosu
                if (response is ApiResponse.ToastResponse) {
                    // nic nie robimy
                } else {
                    // Endpoints are normalised before they are stored or compared, and the
                    // comparison uses only the part before "?". For example, "list.prg?page=2" and
                    // "/list.prg?page=1" both count as the endpoint "/list.prg".
                    val normalizedEndpoint = normalizeEndpoint(endpoint)
                    val baseNormalized = normalizedEndpoint.split("?").first()

                    // currentBase is the stack top before this reply is applied. It is null on an
                    // empty stack, and null never matches.
                    val currentBase = navigationManager.getCurrentEndpoint()
                        ?.split("?")
                        ?.first()

                    // Toasts skip this block entirely, so they never change the stack or overwrite
                    // lastResponseType. The screen under the toast stays the reference for the
                    // next comparison.
                    val sameEndpoint = currentBase == baseNormalized

                    when {
                        // A replacing call that returns a grid resets the whole stack to that
                        // grid. Any other reply to a replacing call swaps only the top entry.
                        replaceStack && response is ApiResponse.GridResponse -> {
                            Log.d(TAG, "   🔁 REPLACE TO ROOT: $normalizedEndpoint")
                            navigationManager.replaceToRoot(normalizedEndpoint, postData)
                        }
                        replaceStack -> {
                            Log.d(TAG, "   🔄 REPLACE TOP: $normalizedEndpoint")
                            navigationManager.replace(normalizedEndpoint, postData)
                        }
                        // Smart replace: when the base endpoint and the response type both match
                        // the previous non-toast reply, the top is replaced. For example, paging a
                        // grid from "/list.prg?page=1" to "/list.prg?page=2" keeps one entry. A
                        // different endpoint, or the same endpoint answering with another type
                        // such as an InputResponse after a GridResponse, is pushed.
                        addToStack -> {
                            // Sprawdź czy to ten sam endpoint + ten sam typ odpowiedzi
                            val sameType = (lastResponseType == currentResponseType)

                            if (sameEndpoint && sameType) {
                                // Ten sam endpoint + ten sam typ → REPLACE
                                Log.d(TAG, "   🔄 SMART REPLACE (same endpoint+type): $normalizedEndpoint")
                                navigationManager.replace(normalizedEndpoint, postData)
                            } else {
                                // Nowy endpoint LUB inny typ → PUSH
                                Log.d(TAG, "   ➕ PUSH: $normalizedEndpoint")
                                navigationManager.push(normalizedEndpoint, postData)
                            }
                        }
                        else -> {
                            Log.d(TAG, "   ⏭️ STACK UNCHANGED")
                        }
                    }

                    // Zapamiętaj typ odpowiedzi dla następnego wywołania
                    lastResponseType = currentResponseType
                }

                Log.d(TAG, "   Final stack: ${navigationManager.getFullStack()}")

                runOnUiThread {
                    // The stack is updated first and the view is swapped afterwards on the UI
                    // thread, so the new screen is shown with the stack already updated.
                    displayResponse(response)
                }
            },
            onError = { error ->
                Log.e(TAG, "❌ API ERROR: $error")
                runOnUiThread {
                    // Errors only show a dialog. The stack, the current screen and
                    // lastResponseType keep their previous values.
                    showError(error)
                }
            }
        )
    }

    /**
     * Absolute http(s) URLs and paths with a leading slash are returned unchanged; anything else
     * gets a slash prepended. That way "menu.prg" and "/menu.prg" are stored and compared as the
     * same endpoint.
     */
    private fun normalizeEndpoint(endpoint: String): String {
        return when {
            endpoint.startsWith("http://") || endpoint.startsWith("https://") -> endpoint
            endpoint.startsWith("/") -> endpoint
            else -> "/$endpoint"
        }
    }

    // ===== DISPLAY RESPONSE =====
    private fun displayResponse(response: ApiResponse) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "📱 DISPLAY RESPONSE: ${response::class.java.simpleName}")
        Log.d(TAG, "═══════════════════════════════════════")

        // Each screen type records itself as the scan target and clears the others, and grids,
        // input forms and info screens also get a back button. A toast leaves the current view and
        // scan target in place and is only shown over them. Any other response type is logged and
        // ignored.
        when (response) {
            is ApiResponse.MenuResponse -> {
                currentInputResponse = null
                currentGridResponse = null
                currentInfoResponse = null
                val view = uiRenderer.displayMenu(response)
                showContainer(view)
            }

            is ApiResponse.GridResponse -> {
                currentInputResponse = null
                currentGridResponse = response
                currentInfoResponse = null
                val view = uiRenderer.displayGrid(response)
                showContainer(addBackButton(view))
            }

            is ApiResponse.InputResponse -> {
                currentInputResponse = response
                currentGridResponse = null
                currentInfoResponse = null
                val view = uiRenderer.displayInput(response)
                showContainer(addBackButton(view))
            }

            is ApiResponse.InfoResponse -> {
                currentInputResponse = null
                currentGridResponse = null
                currentInfoResponse = response
                val view = uiRenderer.displayInfo(response)
                showContainer(addBackButton(view))
            }

            is ApiResponse.ToastResponse -> {
                handleToast(response)
            }

            else -> {
                Log.w(TAG, "   ⚠️ Unhandled response type: ${response::class.java.simpleName}")
            }
        }
    }

    // ===== TOAST HANDLING =====
    private fun handleToast(toast: ApiResponse.ToastResponse) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "🍞 HANDLE TOAST")
        Log.d(TAG, "   Message: ${toast.message}")
        Log.d(TAG, "   Duration: ${toast.duration}")
        Log.d(TAG, "   Action: ${toast.action}")
        Log.d(TAG, "   Current stack: ${navigationManager.getFullStack()}")

        runOnUiThread {
            // Only the exact string "long" gives a long toast; any other or missing duration gives
            // a short one.
            val duration = if (toast.duration == "long") Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            Toast.makeText(this, toast.message, duration).show()

            // An action waits 2500 ms after a long toast or 1500 ms after a short one, then runs
            // on the main looper, so the message is seen first. Unknown actions are only logged.
            toast.action?.let { action ->
                val delay = if (toast.duration == "long") 2500L else 1500L

                Log.d(TAG, "   Scheduling action '$action' with delay ${delay}ms")

                Handler(Looper.getMainLooper()).postDelayed({
                    Log.d(TAG, "═══════════════════════════════════════")
                    Log.d(TAG, "🍞 TOAST ACTION EXECUTION")
                    Log.d(TAG, "   Action: $action")
                    Log.d(TAG, "   Stack BEFORE action: ${navigationManager.getFullStack()}")

                    when (action) {
                        "back" -> {
                            Log.d(TAG, "   Executing: navigateBack()")
                            navigationManager.navigateBack()
                        }
                        "menu" -> {
                            Log.d(TAG, "   Executing: clear() + loadMainMenu()")
                            // For menu, the stack is cleared here and cleared again by
                            // loadMainMenu before the menu is requested.
                            navigationManager.clear()
                            loadMainMenu()
                        }
                        "refresh" -> {
                            Log.d(TAG, "   Executing: refresh()")
                            navigationManager.refresh()
                        }
                        else -> {
                            Log.w(TAG, "   Unknown action: $action")
                        }
                    }

                    Log.d(TAG, "   Stack AFTER action: ${navigationManager.getFullStack()}")
                    Log.d(TAG, "═══════════════════════════════════════")
                }, delay)
            }
        }

        Log.d(TAG, "═══════════════════════════════════════")
    }

    // ===== BACK BUTTON HELPER =====
    private fun addBackButton(view: View): View {
        // Sprawdź czy to LinearLayout
        if (view !is LinearLayout) {
            Log.w(TAG, "Cannot add back button to ${view::class.java.simpleName}")
            return view
        }

        // Sprawdź czy już jest przycisk Powrót
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child is Button && child.text == "⬅️ Powrót") {
                Log.d(TAG, "Back button already exists")
                return view // Już istnieje, nie dodawaj ponownie
            }
        }

        // Roots other than LinearLayout are returned unchanged. The button is also not added when
        // a direct child button already carries the back label.
        val backButton = Button(this).apply {
            text = "⬅️ Powrót"
            textSize = 16f * preferencesManager.fontScale
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 16
            }
            setOnClickListener {
                Log.d(TAG, "Back button clicked")
                Log.d(TAG, "   Stack before back: ${navigationManager.getFullStack()}")
                Log.d(TAG, "   Stack size: ${navigationManager.getStackSize()}")

                // With more than one entry, back steps the stack. With one entry or none, it
                // reloads the menu, which rebuilds the stack from an empty start.
                val stackSize = navigationManager.getStackSize()
                if (stackSize > 1) {
                    navigationManager.navigateBack()
                } else {
                    loadMainMenu()
                }
            }
        }

        // Znajdź ScrollView i dodaj przycisk do jego zawartości
        for (i in 0 until view.childCount) {
            // When the root has a ScrollView whose first child is a LinearLayout, the button goes
            // at the end of that content so it scrolls with it. Otherwise it is appended to the
            // root itself.
            val child = view.getChildAt(i)
            if (child is ScrollView) {
                // Znaleziono ScrollView - dodaj do jego zawartości
                val scrollContent = child.getChildAt(0)
                if (scrollContent is LinearLayout) {
                    scrollContent.addView(backButton)
                    Log.d(TAG, "Back button added to ScrollView content")
                    return view
                }
            }
        }

        // Fallback - dodaj bezpośrednio
        view.addView(backButton)
        Log.d(TAG, "Back button added to main container")
        return view
    }

    // ===== MENU ACTION =====
    private fun handleMenuAction(item: ApiMenuItem) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "📋 MENU ACTION")
        Log.d(TAG, "   Item: ${item.label}")
        Log.d(TAG, "   Action: ${item.action}")
        Log.d(TAG, "   API: ${item.api}")

        // A scanner item opens the camera and builds the request from the item's api template once
        // a code is read. Any other item requests its api, and an item without an api does
        // nothing.
        if (item.action == "scanner") {
            Log.d(TAG, "   Starting scanner")

            scannerManager.startScanner { code ->
                runOnUiThread {
                    hideCameraContainer()
                    // Template example: api "/find.prg?c={code}" with params {code: "{value}"} and
                    // scanned "AB 1" gives "/find.prg?c=AB+1". Each {key} is replaced by its param
                    // value, in which {value} is set to the URL-encoded code, and URLEncoder turns
                    // a space into +. Any {value} left directly in api is replaced the same way.
                    var api = item.api ?: ""

                    item.params?.forEach { (key, value) ->
                        val placeholder = "{$key}"
                        api = api.replace(placeholder, value.replace("{value}", URLEncoder.encode(code, "UTF-8")))
                    }

                    if (api.contains("{value}")) {
                        api = api.replace("{value}", URLEncoder.encode(code, "UTF-8"))
                    }

                    // accept=1 is appended only when it is absent and the original api had no "{".
                    // For example, "/check.prg" becomes "/check.prg?accept=1", while a templated
                    // api is sent as built. The default callApi flags then push the result.
                    if (!api.contains("accept=1") && item.api?.contains("{") != true) {
                        api = buildApiUrl(api, mapOf("accept" to "1"))
                    }

                    callApi(api)
                }
            }
            // The camera overlay is shown only if startScanner left the scanner active; otherwise
            // the current screen stays visible.
            if (scannerManager.isActive()) showCameraContainer()
        } else {
            item.api?.let {
                Log.d(TAG, "   Calling API: $it")
                callApi(it)
            }
        }
        Log.d(TAG, "═══════════════════════════════════════")
    }

    // ===== CHOICE HANDLING =====
    private fun handleChoice(choice: ChoiceItem) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "🎯 HANDLE CHOICE")
        Log.d(TAG, "   Choice: ${choice.label}")
        Log.d(TAG, "   Action: ${choice.action}")
        Log.d(TAG, "   API: ${choice.api}")
        Log.d(TAG, "   Confirm: ${choice.confirm}")
        Log.d(TAG, "   Current stack: ${navigationManager.getFullStack()}")

        // A non-empty confirm text defers the choice to the dialog's Tak button and returns, and
        // Nie just closes the dialog. A null or empty confirm runs the choice at once.
        choice.confirm?.takeIf { it.isNotEmpty() }?.let { message ->
            Log.d(TAG, "   Showing confirm dialog")
            runOnUiThread {
                AlertDialog.Builder(this).apply {
                    setTitle("⚠️ Potwierdzenie")
                    setMessage(message)
                    setPositiveButton("Tak") { _, _ ->
                        Log.d(TAG, "   Confirm accepted - executing choice")
                        executeChoice(choice)
                    }
                    setNegativeButton("Nie") { _, _ ->
                        Log.d(TAG, "   Confirm cancelled")
                    }
                    show()
                }
            }
            return
        }
        executeChoice(choice)
        Log.d(TAG, "═══════════════════════════════════════")
    }

    private fun executeChoice(choice: ChoiceItem) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "⚡ EXECUTE CHOICE")
        Log.d(TAG, "   Label: ${choice.label}")
        Log.d(TAG, "   Action: ${choice.action}")
        Log.d(TAG, "   API: ${choice.api}")
        Log.d(TAG, "   Params: ${choice.params}")

        // back, menu, refresh and back_to_search only move through the stack, and scanner builds
        // its request the same way as a scanner menu item. Any other action requests choice.api,
        // or does nothing when api is null.
        when (choice.action) {
            "back" -> {
                Log.d(TAG, "   → navigateBack()")
                navigationManager.navigateBack()
            }
            "menu" -> {
                Log.d(TAG, "   → loadMainMenu()")
                navigationManager.clear()
                loadMainMenu()
            }
            "refresh" -> {
                Log.d(TAG, "   → refresh()")
                navigationManager.refresh()
            }
            "back_to_search" -> {
                Log.d(TAG, "   → popToFirstInput()")
                navigationManager.popToFirstInput()
            }
            "scanner" -> {
                Log.d(TAG, "   → startScanner()")
                scannerManager.startScanner { code ->
                    runOnUiThread {
                        hideCameraContainer()
                        var apiUrl = choice.api ?: ""

                        choice.params?.forEach { (key, value) ->
                            val placeholder = "{$key}"
                            apiUrl = apiUrl.replace(placeholder, value.replace("{value}", URLEncoder.encode(code, "UTF-8")))
                        }

                        if (apiUrl.contains("{value}")) {
                            apiUrl = apiUrl.replace("{value}", URLEncoder.encode(code, "UTF-8"))
                        }

                        // Unlike the menu scanner path, accept=1 is appended whenever it is
                        // missing, whether or not the api was templated.
                        if (!apiUrl.contains("accept=1")) {
                            apiUrl = buildApiUrl(apiUrl, mapOf("accept" to "1"))
                        }

                        callApi(apiUrl)
                    }
                }
                if (scannerManager.isActive()) showCameraContainer()
            }
            else -> {
                choice.api?.let { api ->
                    // Sprawdź czy choice ma parametry POST
                    if (choice.params != null && choice.params.isNotEmpty()) {
                        // Choices with params send them as POST data, and _replace is read as a
                        // flag and removed before sending. _replace=1 passes replaceStack, which
                        // callApi applies as replaceToRoot for a grid reply and as a top
                        // replacement otherwise. Without it the result is pushed or
                        // smart-replaced.
                        val postData = mutableMapOf<String, Any?>()
                        choice.params.forEach { (key, value) ->
                            postData[key] = value
                        }

                        // Sprawdź _replace
                        val shouldReplace = choice.params["_replace"] == "1"
                        postData.remove("_replace")

                        Log.d(TAG, "   → callApi, shouldReplace=$shouldReplace")

                        // Jeśli _replace=1 → REPLACE TOP, w przeciwnym razie PUSH
                        callApi(api, postData, addToStack = !shouldReplace, replaceStack = shouldReplace)
                    } else {
                        // Without params the choice becomes a plain request with the default push.
                        callApi(api)
                    }
                }
            }
        }
        Log.d(TAG, "═══════════════════════════════════════")
    }

    // ===== GRID ACTION =====
    private fun handleGridAction(action: GridActionItem, row: List<String>) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "🎯 HANDLE GRID ACTION")
        Log.d(TAG, "   Action label: ${action.label}")
        Log.d(TAG, "   Action API (original): ${action.api}")
        Log.d(TAG, "   Action confirm: ${action.confirm}")
        Log.d(TAG, "   Action params: ${action.params}")
        Log.d(TAG, "   Row data: $row")

        // The two branches differ in where row values go. With params, values are substituted
        // unencoded into the POST data. Without params, they go URL-encoded into the api URL. In
        // both branches the confirm text gets the same substitution, unencoded, before the dialog.
        var actionApi = action.api
        var actionConfirm = action.confirm

        // Sprawdź czy action ma params
        if (action.params != null && action.params.isNotEmpty()) {
            Log.d(TAG, "   Action has params - using POST")

            // Zastąp placeholders w params
            val processedParams = mutableMapOf<String, String>()
            action.params.forEach { (key, value) ->
                // Zastąp {row[N]} wartościami
                var processedValue = value
                // {row[N]} placeholders are 1-based. Each cell is stripped of HTML tags and of
                // [BADGE:...] and [IMAGE:...] markers, then trimmed. For example, with row ["12",
                // "<b>Box</b> [BADGE:new]"], "{row[2]}" becomes "Box". An N of 0 or beyond the row
                // size leaves the placeholder as written.
                val placeholderRegex = Regex("""\{row\[(\d+)\]\}""")
                placeholderRegex.findAll(value).forEach { match ->
                    val fullMatch = match.value
                    val index = match.groupValues[1].toInt()

                    if (index >= 1 && index <= row.size) {
                        val cellValue = row[index - 1]
                            .replace(Regex("<[^>]*>"), "")
                            .replace(Regex("\\[BADGE:[^\\]]*\\]"), "")
                            .replace(Regex("\\[IMAGE:[^\\]]*\\]"), "")
                            .trim()
                        processedValue = processedValue.replace(fullMatch, cellValue)
                        Log.d(TAG, "   Param '$key': replaced $fullMatch with '$cellValue'")
                    }
                }
                processedParams[key] = processedValue
            }

            // Zastąp placeholders w confirm
            actionConfirm?.let { confirm ->
                actionConfirm = confirm.replace(Regex("""\{row\[(\d+)\]\}""")) { matchResult ->
                    val index = matchResult.groupValues[1].toInt()
                    if (index >= 1 && index <= row.size) {
                        row[index - 1]
                            .replace(Regex("<[^>]*>"), "")
                            .replace(Regex("\\[BADGE:[^\\]]*\\]"), "")
                            .replace(Regex("\\[IMAGE:[^\\]]*\\]"), "")
                            .trim()
                    } else {
                        matchResult.value
                    }
                }
            }

            // With a confirm text, the POST waits for Tak; without one it is sent at once. Either
            // way, the default callApi flags push the result.
            Log.d(TAG, "   Action API: $actionApi")
            Log.d(TAG, "   POST data: $processedParams")
            Log.d(TAG, "   Confirm message: $actionConfirm")
            Log.d(TAG, "═══════════════════════════════════════")

            // Jeśli jest confirm, pokaż dialog
            if (!actionConfirm.isNullOrEmpty()) {
                runOnUiThread {
                    AlertDialog.Builder(this).apply {
                        setTitle("⚠️ Potwierdzenie")
                        setMessage(actionConfirm)
                        setPositiveButton("Tak") { _, _ ->
                            // Wywołaj API z POST data
                            callApi(actionApi, processedParams)
                        }
                        setNegativeButton("Nie", null)
                        show()
                    }
                }
            } else {
                // Bez confirm - wywołaj API z POST data
                callApi(actionApi, processedParams)
            }

        } else {
            // Brak params - zastąp placeholders w URL
            Log.d(TAG, "   Action has NO params - using GET with URL placeholders")

            // Zastąp {row[N]} w API URLu
            val placeholderRegex = Regex("""\{row\[(\d+)\]\}""")
            placeholderRegex.findAll(actionApi).forEach { match ->
                val fullMatch = match.value
                val index = match.groupValues[1].toInt()

                if (index >= 1 && index <= row.size) {
                    val value = row[index - 1]
                        .replace(Regex("<[^>]*>"), "")
                        .replace(Regex("\\[BADGE:[^\\]]*\\]"), "")
                        .replace(Regex("\\[IMAGE:[^\\]]*\\]"), "")
                        .trim()

                    // Each cell is encoded after cleaning, so spaces and ampersands in a value do
                    // not split the query. For example, "A&B 2" becomes "A%26B+2".
                    val encoded = URLEncoder.encode(value, "UTF-8")
                    actionApi = actionApi.replace(fullMatch, encoded)
                }
            }

            // Zastąp {row[N]} w confirm
            actionConfirm?.let { confirm ->
                actionConfirm = confirm.replace(Regex("""\{row\[(\d+)\]\}""")) { matchResult ->
                    val index = matchResult.groupValues[1].toInt()
                    if (index >= 1 && index <= row.size) {
                        row[index - 1]
                            .replace(Regex("<[^>]*>"), "")
                            .replace(Regex("\\[BADGE:[^\\]]*\\]"), "")
                            .replace(Regex("\\[IMAGE:[^\\]]*\\]"), "")
                            .trim()
                    } else {
                        matchResult.value
                    }
                }
            }

            Log.d(TAG, "   Action API (final): $actionApi")
            Log.d(TAG, "   Confirm message (final): $actionConfirm")
            Log.d(TAG, "═══════════════════════════════════════")

            // Jeśli jest confirm, pokaż dialog
            if (!actionConfirm.isNullOrEmpty()) {
                runOnUiThread {
                    AlertDialog.Builder(this).apply {
                        setTitle("⚠️ Potwierdzenie")
                        setMessage(actionConfirm)
                        setPositiveButton("Tak") { _, _ ->
                            callApi(actionApi)
                        }
                        setNegativeButton("Nie", null)
                        show()
                    }
                }
            } else {
                callApi(actionApi)
            }
        }
    }

    /**
     * Builds a GET URL from the column's api template and sends it without changing the stack; the
     * reply still replaces the screen. {value} is filled first with the encoded new value, so
     * braces typed by the user arrive as %7B and %7D and are not taken for {row[N]} placeholders
     * afterwards. Row placeholders then get the same 1-based cleaning as grid actions and are also
     * URL-encoded.
     */
    private fun handleEditCell(config: EditableColumn, value: String, row: List<String>) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "✏️ HANDLE EDIT CELL")
        Log.d(TAG, "   Config API (original): ${config.api}")
        Log.d(TAG, "   New value: '$value'")

        var api = config.api

        // Zastąp {value} wartością
        api = api.replace("{value}", URLEncoder.encode(value, "UTF-8"))

        // Zastąp placeholders {row[N]} wartościami z wiersza
        val placeholderRegex = Regex("""\{row\[(\d+)\]\}""")
        placeholderRegex.findAll(api).forEach { match ->
            val fullMatch = match.value  // Pełny placeholder np {row[2]}
            val index = match.groupValues[1].toInt()  // Numer indeksu np 2

            // Indeks w placeholderze liczony od 1
            if (index >= 1 && index <= row.size) {
                val cellValue = row[index - 1]
                    .replace(Regex("<[^>]*>"), "")
                    .replace(Regex("\\[BADGE:[^\\]]*\\]"), "")
                    .replace(Regex("\\[IMAGE:[^\\]]*\\]"), "")
                    .trim()
                val encoded = URLEncoder.encode(cellValue, "UTF-8")
                api = api.replace(fullMatch, encoded)
            }
        }

        Log.d(TAG, "   Config API (final): $api")
        Log.d(TAG, "═══════════════════════════════════════")

        callApi(api, null, addToStack = false, replaceStack = false)
    }

    // ===== IMAGE HANDLING =====
    private fun showImageSourceDialog() {
        // Item 0 opens the camera and item 1 the gallery. Anuluj clears currentImageField, so no
        // field is left marked as waiting.
        AlertDialog.Builder(this)
            .setTitle("Wybierz źródło")
            .setItems(arrayOf("📷 Zrób zdjęcie", "🖼️ Wybierz z galerii")) { _, which ->
                when (which) {
                    0 -> captureImage()
                    1 -> pickImage()
                }
            }
            .setNegativeButton("Anuluj") { _, _ ->
                currentImageField = null
            }
            .show()
    }

    /**
     * Creates the output file first and remembers its path, since TakePicture writes to the Uri
     * and returns only a success flag. The FileProvider authority is the package name plus
     * ".fileprovider", which must match a provider declared in the manifest or getUriForFile
     * throws. Any exception here is shown as a toast instead of launching the camera.
     */
    private fun captureImage() {
        try {
            val photoFile = createImageFile()
            currentPhotoPath = photoFile.absolutePath

            val photoUri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.fileprovider",
                photoFile
            )

            takePictureLauncher.launch(photoUri)
        } catch (e: Exception) {
            Log.e(TAG, "Error capturing image", e)
            Toast.makeText(this, "Błąd: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun pickImage() {
        pickImageLauncher.launch("image/*")
    }

    /**
     * Files go to the app-specific external Pictures directory. The name is SCAN_, a
     * yyyyMMdd_HHmmss stamp, an underscore, the random part that createTempFile adds, and the
     * suffix .jpg. The random part keeps two captures within the same second apart.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("SCAN_${timeStamp}_", ".jpg", storageDir)
    }

    // ===== HELPERS =====
    private fun showContainer(view: View) {
        // Replaces the whole screen. The previous view is dropped, so values typed into it are not
        // kept unless they were sent first.
        mainContainer.removeAllViews()
        mainContainer.addView(view)
    }

    /**
     * Hides the screen content while the camera is shown, and hideCameraContainer restores it.
     * Scanner start, back and the close button call them in pairs.
     */
    private fun showCameraContainer() {
        cameraContainer.visibility = View.VISIBLE
        mainContainer.visibility = View.GONE
    }

    private fun hideCameraContainer() {
        cameraContainer.visibility = View.GONE
        mainContainer.visibility = View.VISIBLE
    }

    private fun showError(message: String) {
        AlertDialog.Builder(this).apply {
            setTitle("❌ Błąd")
            setMessage(message)
            setPositiveButton("OK", null)
            show()
        }
    }

    /**
     * Appends params as a query string that starts with ? or &, depending on whether baseApi
     * already has a query. Values are URL-encoded and keys are not. For example, ("/check.prg",
     * accept=1) gives "/check.prg?accept=1", and ("/check.prg?x=5", accept=1) gives
     * "/check.prg?x=5&accept=1". An empty map returns baseApi unchanged.
     */
    private fun buildApiUrl(baseApi: String, params: Map<String, String>): String {
        if (params.isEmpty()) return baseApi

        val separator = if (baseApi.contains("?")) "&" else "?"
        val queryString = params.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        return "$baseApi$separator$queryString"
    }

}
