/*
 * Builds Android view trees in code for four kinds of server response (menus, data grids, input
 * forms and info pages) and turns user taps into calls on the constructor callbacks. Each display
 * method returns a new root view for the caller to attach. Grids add horizontally scrolling
 * tables, collapsible sections and row action dialogs, while forms register their widgets in
 * shared maps. submitForm reads those maps, so it only gives correct results after displayInput
 * has built the same form, and processImageForField writes into the image entries that
 * displayInput created.
 */
package com.lorvetro.scanapp2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.text.Html
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.net.URL

/**
 * Holds no navigation logic of its own: every menu tap, choice button, row action, cell edit, form
 * submission and image button is forwarded to one of the callbacks passed in here. Font scales are
 * read from preferencesManager each time a view is built, so a view built after a preference
 * change uses the new scale, while views already on screen keep the old one.
 */
class UIRenderer(
    private val activity: AppCompatActivity,
    private val preferencesManager: PreferencesManager,
    private val imageManager: ImageManager,
    // Callbacks
    private val onMenuAction: (ApiMenuItem) -> Unit,
    private val onChoice: (ChoiceItem) -> Unit,
    private val onGridAction: (GridActionItem, List<String>) -> Unit,
    private val onEditCell: (EditableColumn, String, List<String>) -> Unit,
    private val onFormSubmit: (String, Map<String, Any>) -> Unit,
    private val onImageFieldAction: (String, () -> Unit, () -> Unit) -> Unit,
    private val onRowSelected: (List<String>) -> Unit  // Grid row selection callback
) {

    companion object {
        private const val TAG = "UIRenderer"
    }

    // Form state
    val formFields = mutableMapOf<String, View>()
    /**
     * formFields maps each field name to the view that holds its value, and formFieldsConfig maps
     * the same name to its InputField definition. submitForm walks formFields and looks the
     * definition up here by name for validation, so both maps must be filled together for every
     * field. displayInput resets both maps before building a form.
     */
    val formFieldsConfig = mutableMapOf<String, InputField>()
    /**
     * One entry per image field of the current form, created by createImageField and keyed by
     * field name; it links the widgets shown for that field with the latest scaled bitmap and its
     * Base64 string.
     */
    val imageFieldsData = mutableMapOf<String, ImageFieldData>()

    // Public method to update image field
    fun processImageForField(fieldName: String, bitmap: Bitmap, error: String) {
        // Unknown field names are ignored, which covers images that arrive after displayInput has
        // cleared the map for a different form.
        val data = imageFieldsData[fieldName] ?: return

        // A non-empty error wins over the bitmap: the message is shown in red and the stored
        // bitmap and Base64 value stay as they were.
        if (error.isNotEmpty()) {
            data.statusText.text = error
            data.statusText.setTextColor(Color.RED)
            return
        }

        // Get compression settings from field configuration
        val field = data.field
        // Limits come from the field definition; without one the image is bounded to 800 by 800 at
        // quality 85.
        val maxWidth = field?.maxWidth ?: 800
        val maxHeight = field?.maxHeight ?: 800
        val quality = field?.quality ?: 85

        // processImage returns the scaled bitmap together with its Base64 encoding; both are
        // stored so the preview and the submitted value describe the same picture.
        val (scaledBitmap, base64) = imageManager.processImage(
            bitmap,
            maxWidth,
            maxHeight,
            quality
        )
        // submitForm sends data.base64 for this field, so from here on the new picture replaces
        // any earlier one in the form data.
        data.bitmap = scaledBitmap
        data.base64 = base64

        data.imageView.setImageBitmap(scaledBitmap)
        data.imageView.visibility = View.VISIBLE
        data.removeButton.visibility = View.VISIBLE

        // Display size and resolution
        val sizeKB = (base64.length * 0.75 / 1024).toInt()
        val resolution = "${scaledBitmap.width}x${scaledBitmap.height}"
        // The size is estimated from the Base64 length, since every 4 characters carry 3 bytes: a
        // 40960-character string gives 40960 × 0.75 / 1024 = 30 KB, truncated by toInt.
        data.statusText.text = "Zdjęcie: $resolution, ${sizeKB}KB"
        data.statusText.setTextColor(Color.parseColor("#4CAF50"))
    }

    /**
     * Multiplies a base size in sp by the user's general font scale, for example 16 × 1.25 = 20
     * sp; used for titles, buttons, labels and form inputs.
     */
    private fun scaledTextSize(baseSizeSp: Float): Float {
        return baseSizeSp * preferencesManager.fontScale
    }

    /**
     * Same as scaledTextSize but uses the separate table scale, so grid and badge text can be
     * sized independently of the rest of the screen.
     */
    private fun scaledTableTextSize(baseSizeSp: Float): Float {
        return baseSizeSp * preferencesManager.tableFontScale
    }

    // === RENDERER MENÓW ===

    fun displayMenu(response: ApiResponse.MenuResponse): View {
        // The outer container holds a ScrollView, which in turn holds a single vertical
        // LinearLayout (a ScrollView accepts only one direct child); the title and one full-width
        // button per menu item go into that inner layout.
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(16, 16, 16, 16)
        }

        val scrollView = ScrollView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val menuContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val titleText = TextView(activity).apply {
            text = response.title
            textSize = scaledTextSize(24f)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
        }
        menuContainer.addView(titleText)

        // Buttons appear in the order of response.items; an empty list leaves only the title.
        response.items.forEach { menuItem ->
            val button = Button(activity).apply {
                // A missing icon becomes an empty string and trim removes the leading space, so
                // label "Orders" with no icon shows "Orders" and with icon "X" shows "X Orders".
                text = "${menuItem.icon ?: ""} ${menuItem.label}".trim()
                textSize = scaledTextSize(18f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = 16
                }
                // The whole ApiMenuItem is handed back, so the callback decides what the item
                // does.
                setOnClickListener {
                    onMenuAction(menuItem)
                }
            }
            menuContainer.addView(button)
        }

        scrollView.addView(menuContainer)
        container.addView(scrollView)

        return container
    }

    // === RENDERER TABEL ===

    fun displayGrid(response: ApiResponse.GridResponse): View {
        // Stacks title, optional HTML content, the main table, any collapsible sections and the
        // choice buttons in one vertical layout inside a ScrollView, so the whole page scrolls
        // vertically while each table scrolls horizontally on its own.
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(16, 16, 16, 16)
        }

        // ScrollView for entire content
        val scrollView = ScrollView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Container for all content (title, grid, sections, buttons)
        val gridContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Title
        val titleText = TextView(activity).apply {
            text = response.title
            textSize = scaledTextSize(20f)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 16)
        }
        gridContainer.addView(titleText)

        // HTML content above grid (if present)
        if (!response.content.isNullOrEmpty()) {
            // Content is only shown when it is non-null and non-empty; it is rendered in a WebView
            // so HTML and badge markup keep their formatting.
            val contentView = createContentWebView(response.content)
            contentView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 16
            }
            gridContainer.addView(contentView)
        }

        // Horizontally scrollable table
        val tableScrollView = HorizontalScrollView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // The table is wrapped in a HorizontalScrollView and sized WRAP_CONTENT, so wide grids
        // scroll sideways instead of being squeezed to the screen width.
        val table = createGridTable(response)
        tableScrollView.addView(table)
        gridContainer.addView(tableScrollView)

        // Collapsible sections (if present) - below main table
        response.sections?.forEach { section ->
            gridContainer.addView(createGridSection(section))
        }

        // Fixed buttons container at bottom
        val buttonsContainer = createButtonsContainer(response.buttons)
        // Buttons come last, after every section, and they scroll together with the rest of the
        // page inside the same ScrollView.
        gridContainer.addView(buttonsContainer)

        scrollView.addView(gridContainer)
        container.addView(scrollView)

        return container
    }

    /**
     * Builds one header row from response.columns and one TableRow per data row. Each row keeps
     * its complete data in its tag, which row actions and cell edits read back, and each cell is
     * rendered as an image, a badge or HTML text depending on its prefix.
     */
    private fun createGridTable(response: ApiResponse.GridResponse): TableLayout {
        val table = TableLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Header row
        val headerRow = TableRow(activity).apply {
            setBackgroundColor(Color.parseColor("#667eea"))
            setPadding(0, 8, 0, 8)
        }
        response.columns.forEach { column ->
            val headerCell = TextView(activity).apply {
                text = column
                setTextColor(Color.WHITE)
                setPadding(12, 12, 12, 12)
                textSize = scaledTableTextSize(14f)
                gravity = Gravity.CENTER
            }
            headerRow.addView(headerCell)
        }
        table.addView(headerRow)

        // Data rows
        if (response.rows.isNullOrEmpty()) {
            // A null or empty row list yields a single row with a placeholder text, so the header
            // is still shown.
            val emptyRow = TableRow(activity)
            val emptyCell = TextView(activity).apply {
                text = "Brak danych"
                setPadding(12, 12, 12, 12)
                gravity = Gravity.CENTER
            }
            emptyRow.addView(emptyCell)
            table.addView(emptyRow)
        } else {
            // rowIndex drives the alternating background: rows 0, 2, 4 get white and rows 1, 3, 5
            // get the grey tint.
            response.rows.forEachIndexed { rowIndex, row ->
                Log.d(TAG, "Creating row $rowIndex with ${row.size} cells: $row")
                val tableRow = TableRow(activity).apply {
                    // Alternating row colors: even rows white, odd rows light gray
                    setBackgroundColor(if (rowIndex % 2 == 0) Color.WHITE else Color.parseColor("#F5F5F5"))
                    setPadding(0, 8, 0, 8)
                    // The tag keeps all values of the row, including any beyond the column count,
                    // so callbacks receive data that is not displayed.
                    tag = row  // Store row data in tag

                    // Add click action for row selection
                    if (response.actions != null) {
                        // Rows are only clickable when the response defines actions; otherwise
                        // tapping a row does nothing.
                        setOnClickListener { view ->
                            // Get the row data from tag
                            @Suppress("UNCHECKED_CAST")
                            val fullRowData = view.tag as List<String>

                            Log.d(TAG, "Row clicked - full data: $fullRowData (size: ${fullRowData.size})")
                            showRowActionsDialog(fullRowData, response.actions)
                        }
                    }
                }

                // Only cells that have a matching column are shown; the full row stays in the tag
                for (colIndex in 0 until minOf(row.size, response.columns.size)) {
                    // With 3 columns and a 5-value row, only indexes 0 to 2 become cells; with a
                    // 2-value row only 2 cells are built and the third column stays empty.
                    val cell = row[colIndex]
                    // Prefix checks are case-sensitive and run in order, so a cell starting with
                    // "[IMAGE:" is never treated as a badge or as HTML.
                    val cellView = when {
                        // Check if it's an image
                        cell.startsWith("[IMAGE:") -> createImageView(cell)
                        // Check if it's a badge
                        cell.startsWith("[BADGE:") -> createBadgeView(cell)
                        // Normal text cell
                        else -> TextView(activity).apply {
                            // Plain cells are parsed as HTML, so tags such as <b> are rendered and
                            // entities are decoded.
                            text = Html.fromHtml(cell, Html.FROM_HTML_MODE_COMPACT)
                            setPadding(12, 12, 12, 12)
                            textSize = scaledTableTextSize(14f)

                            // Alignment is looked up by column index; a missing entry keeps the
                            // default gravity, and any value other than "right" or "center" means
                            // start.
                            response.aligns?.getOrNull(colIndex)?.let { align ->
                                gravity = when (align) {
                                    "right" -> Gravity.END
                                    "center" -> Gravity.CENTER
                                    else -> Gravity.START
                                }
                            }
                        }
                    }

                    // Add editable styling if column is editable
                    response.editable?.find { it.column == colIndex }?.let { editConfig ->
                        cellView.setBackgroundColor(Color.parseColor("#FFFBF0"))
                        // An editable cell gets its own click listener, so tapping it opens the
                        // edit dialog rather than the row actions; the rest of the row still
                        // triggers row actions.
                        cellView.setOnClickListener {
                            // Get the row data from tableRow's tag
                            @Suppress("UNCHECKED_CAST")
                            val fullRowData = tableRow.tag as List<String>
                            // The raw cell string is passed, markup included; showEditDialog
                            // strips HTML and badges before showing it.
                            showEditDialog(cell, editConfig, fullRowData)
                        }
                    }

                    tableRow.addView(cellView)
                }

                table.addView(tableRow)
            }
        }

        return table
    }

    /**
     * Returns a wrapper with a tappable grey header and a content area that holds the section
     * table. The arrow shows ▼ while collapsed and ▲ while expanded.
     */
    private fun createGridSection(section: GridSection): LinearLayout {
        val wrapper = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 16
            }
        }

        // Collapsible header
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(16, 14, 16, 14)
            setBackgroundColor(Color.parseColor("#EEEEEE"))
        }

        val headerText = TextView(activity).apply {
            text = section.title
            textSize = scaledTextSize(14f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#555555"))
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        header.addView(headerText)

        val arrowText = TextView(activity).apply {
            text = if (section.collapsed) "▼" else "▲"
            textSize = scaledTextSize(14f)
            setTextColor(Color.parseColor("#555555"))
            setPadding(8, 0, 0, 0)
        }
        header.addView(arrowText)

        wrapper.addView(header)

        // Collapsible content
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The initial state follows section.collapsed; after that only the header toggle
            // changes it.
            visibility = if (section.collapsed) View.GONE else View.VISIBLE
        }

        // Horizontal scrolling for section table
        val tableScrollView = HorizontalScrollView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val table = createSectionTable(section)
        tableScrollView.addView(table)
        content.addView(tableScrollView)

        wrapper.addView(content)

        // The toggle reads the current visibility rather than section.collapsed, so repeated taps
        // alternate correctly whatever the starting state was.
        header.setOnClickListener {
            val isVisible = content.visibility == View.VISIBLE
            content.visibility = if (isVisible) View.GONE else View.VISIBLE
            arrowText.text = if (isVisible) "▼" else "▲"
        }

        return wrapper
    }

    /**
     * Simpler than createGridTable: cells are plain text or badges only, with no image cells, no
     * HTML parsing and no editable columns, and the colours are greyer so sections stand apart
     * from the main grid.
     */
    private fun createSectionTable(section: GridSection): TableLayout {
        val table = TableLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,  // Not MATCH_PARENT - allows horizontal scrolling
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Header
        val headerRow = TableRow(activity).apply {
            setBackgroundColor(Color.parseColor("#BDBDBD"))
            setPadding(0, 8, 0, 8)
        }
        section.columns.forEach { column ->
            val headerCell = TextView(activity).apply {
                text = column
                setTextColor(Color.WHITE)
                setPadding(12, 12, 12, 12)
                textSize = scaledTableTextSize(14f)
                gravity = Gravity.CENTER
            }
            headerRow.addView(headerCell)
        }
        table.addView(headerRow)

        // Data rows
        if (section.rows.isEmpty()) {
            // An empty section still shows its header plus one grey placeholder row.
            val emptyRow = TableRow(activity)
            val emptyCell = TextView(activity).apply {
                text = "Brak danych"
                setPadding(12, 12, 12, 12)
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#999999"))
            }
            emptyRow.addView(emptyCell)
            table.addView(emptyRow)
        } else {
            section.rows.forEachIndexed { rowIndex, row ->
                val tableRow = TableRow(activity).apply {
                    // Section rows use different alternating colors than main grid
                    setBackgroundColor(
                        if (rowIndex % 2 == 0) Color.parseColor("#F5F5F5") else Color.parseColor("#EEEEEE")
                    )
                    setPadding(0, 8, 0, 8)
                    // As in the main grid, the full row travels in the tag so actions get values
                    // even for columns that are not displayed.
                    tag = row  // Store row data

                    // Add action if defined
                    section.actions?.let { actions ->
                        setOnClickListener { view ->
                            @Suppress("UNCHECKED_CAST")
                            val fullRowData = view.tag as List<String>
                            // Section rows reuse the same action dialog as the main grid, with the
                            // section's own action list.
                            showRowActionsDialog(fullRowData, actions)
                        }
                    }
                }

                // Only cells that have a matching column are shown
                for (colIndex in 0 until minOf(row.size, section.columns.size)) {
                    val cell = row[colIndex]
                    val cellView = when {
                        // Check if it's a badge
                        cell.startsWith("[BADGE:") -> createBadgeView(cell)
                        // Normal text cell
                        else -> TextView(activity).apply {
                            // Section cells are set as literal text, so HTML tags in them appear
                            // unrendered.
                            text = cell
                            setPadding(12, 12, 12, 12)
                            textSize = scaledTableTextSize(14f)
                            setTextColor(Color.parseColor("#757575"))

                            section.aligns?.getOrNull(colIndex)?.let { align ->
                                gravity = when (align) {
                                    "right" -> Gravity.END
                                    "center" -> Gravity.CENTER
                                    else -> Gravity.START
                                }
                            }
                        }
                    }
                    tableRow.addView(cellView)
                }

                table.addView(tableRow)
            }
        }

        return table
    }

    private fun createImageView(imageString: String): View {
        // Parse format: [IMAGE:url]
        val url = imageString
            .removePrefix("[IMAGE:")
            .removePrefix("[image:")
            .removeSuffix("]")
            .trim()

        // Check if it's an HTTP URL
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Not a valid HTTP URL - return error view
            return TextView(activity).apply {
                text = "❌"
                setPadding(12, 12, 12, 12)
            }
        }

        // Create container for image + loading state
        val container = FrameLayout(activity).apply {
            // TableRow.LayoutParams are used because the returned view becomes a direct child of a
            // TableRow.
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(4, 4, 4, 4)
            }
            setBackgroundColor(Color.parseColor("#F0F0F0"))
            setPadding(4, 4, 4, 4)
        }

        // Loading placeholder
        val placeholder = TextView(activity).apply {
            text = "🖼️"
            textSize = 20f
            gravity = Gravity.CENTER
            setPadding(20, 20, 20, 20)
        }
        container.addView(placeholder)

        // ImageView (initially hidden)
        val imageView = ImageView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            // The image stays hidden and the placeholder stays visible until loadImageFromUrl has
            // decoded a bitmap.
            visibility = View.GONE
        }
        container.addView(imageView)

        // Load image asynchronously
        loadImageFromUrl(url, imageView, placeholder)

        return container
    }

    /**
     * Downloads on a new plain Thread for every image cell and hands the result to the UI thread,
     * because Android views may only be changed on the main thread. A failed or undecodable
     * download leaves the placeholder in place.
     */
    private fun loadImageFromUrl(url: String, imageView: ImageView, placeholder: View) {
        Thread {
            try {
                val connection = URL(url).openConnection()
                // Connect and read are each capped at 5000 ms, so a stalled server ends the thread
                // with an exception after at most about 5 s per phase.
                connection.connectTimeout = 5000  // 5s timeout
                connection.readTimeout = 5000
                connection.connect()

                val inputStream = connection.getInputStream()
                // decodeStream returns null for data it cannot decode, which is why the result is
                // checked before touching the views.
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()

                if (bitmap != null) {
                    // Update UI on main thread
                    activity.runOnUiThread {
                        // Showing the image and hiding the placeholder happen together in one
                        // UI-thread block, so the cell never shows both or neither.
                        imageView.setImageBitmap(bitmap)
                        imageView.visibility = View.VISIBLE
                        placeholder.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // Any error is only logged; the cell keeps showing the placeholder icon.
                Log.e(TAG, "Error loading image", e)
                // Keep placeholder visible
            }
        }.start()
    }

    /**
     * Parses "[BADGE:green:OK]" by removing the prefix and closing bracket to get "green:OK", then
     * splitting on ':' into color "green" and text "OK".
     */
    private fun createBadgeView(badgeString: String): View {
        // Parse format: [BADGE:color:text]
        val content = badgeString
            .removePrefix("[BADGE:")
            .removePrefix("[badge:")
            .removeSuffix("]")

        val parts = content.split(":")
        val color = parts.getOrNull(0) ?: "gray"
        // Everything after the first colon is rejoined, so "[BADGE:red:10:30]" keeps "10:30" as
        // its text.
        val text = parts.drop(1).joinToString(":")

        return TextView(activity).apply {
            this.text = text
            setPadding(12, 6, 12, 6)
            textSize = scaledTableTextSize(12f)
            gravity = Gravity.CENTER

            // Set background color based on badge color
            val bgColor = when (color.lowercase()) {
                "green" -> Color.parseColor("#C8E6C9")
                "red" -> Color.parseColor("#FFEBEE")
                "blue" -> Color.parseColor("#E3F2FD")
                "yellow" -> Color.parseColor("#FFF9C4")
                "orange" -> Color.parseColor("#FFE0B2")
                "purple" -> Color.parseColor("#E1BEE7")
                else -> Color.parseColor("#F5F5F5") // gray default
            }
            // The colour name is matched case-insensitively; any name outside the listed six,
            // including "gray", falls back to the grey pair for both background and text.
            setBackgroundColor(bgColor)

            // Set text color
            val textColor = when (color.lowercase()) {
                "green" -> Color.parseColor("#2E7D32")
                "red" -> Color.parseColor("#C62828")
                "blue" -> Color.parseColor("#1976D2")
                "yellow" -> Color.parseColor("#F57F17")
                "orange" -> Color.parseColor("#E65100")
                "purple" -> Color.parseColor("#6A1B9A")
                else -> Color.parseColor("#616161") // gray default
            }
            setTextColor(textColor)
        }
    }

    /**
     * Reports the row through onRowSelected, then either runs the only action directly or shows a
     * list dialog whose title and labels have {row[N]} placeholders filled from the row.
     * Placeholders are 1-based, so {row[1]} means row[0].
     */
    private fun showRowActionsDialog(row: List<String>, actions: GridActions) {
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "🎬 SHOW ROW ACTIONS DIALOG")
        Log.d(TAG, "   Row data: $row")
        Log.d(TAG, "   Row size: ${row.size}")
        Log.d(TAG, "   Actions count: ${actions.items.size}")

        // onRowSelected fires before anything else, on both the direct path and the dialog path,
        // and even if the dialog is later cancelled.
        onRowSelected(row)

        // With exactly one action no dialog appears and no placeholders are processed; the action
        // receives the raw row.
        if (actions.items.size == 1) {
            Log.d(TAG, "   Single action - executing directly")
            onGridAction(actions.items[0], row)
            return
        }

        // Process title - replace {row[N]} with row values
        val titleTemplate = actions.title ?: "Wybierz akcję"
        var processedTitle = titleTemplate
        // With title "Edit {row[2]}" and row ["7", "Milk", "3"], the group "2" becomes index 1 and
        // the title reads "Edit Milk". The title keeps any HTML in the value.
        Regex("\\{row\\[(\\d+)\\]\\}").findAll(titleTemplate).forEach { match ->
            val fullMatch = match.value // "{row[1]}"
            val index = match.groupValues[1].toInt() - 1 // 1-based to 0-based
            // Placeholders pointing outside the row, such as {row[0]} or {row[9]} for a 3-value
            // row, are left as written.
            if (index >= 0 && index < row.size) {
                val value = row[index]
                processedTitle = processedTitle.replace(fullMatch, value)
                Log.d(TAG, "   Title: replaced $fullMatch with '$value'")
            }
        }
        Log.d(TAG, "   Final title: $processedTitle")

        // Process action labels - replace {row[N]} with row values
        val processedItems = actions.items.map { item ->
            var processedLabel = item.label
            // Label values are cleaned first: "<b>Milk</b> [BADGE:green:ok]" becomes "Milk" once
            // tags and badges are removed and the result is trimmed.
            Regex("\\{row\\[(\\d+)\\]\\}").findAll(item.label).forEach { match ->
                val fullMatch = match.value // "{row[2]}"
                val index = match.groupValues[1].toInt() - 1 // 1-based to 0-based
                if (index >= 0 && index < row.size) {
                    // Remove HTML tags and badges from row value before inserting
                    val rowValue = row[index]
                        .replace(Regex("<[^>]*>"), "")  // Remove HTML tags
                        .replace(Regex("\\[BADGE:[^\\]]*\\]"), "")  // Remove badges
                        .trim()
                    processedLabel = processedLabel.replace(fullMatch, rowValue)
                    Log.d(TAG, "   Label: replaced $fullMatch with '$rowValue'")
                }
            }
            processedLabel
        }.toTypedArray()

        Log.d(TAG, "════════════════════════════════════════")

        // Show dialog
        AlertDialog.Builder(activity)
            .setTitle(processedTitle)
            .setItems(processedItems) { _, which ->
                val selectedAction = actions.items[which]
                Log.d(TAG, "Action selected: ${selectedAction.label}, has confirm: ${selectedAction.confirm != null}")
                // which is the position in processedItems, which was mapped from actions.items in
                // the same order, so it indexes the original action; the action gets the
                // unprocessed row.
                onGridAction(selectedAction, row)
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    /**
     * Shows a single-input dialog matching the column's type, prefilled with the cell value
     * stripped of HTML tags and badges. onEditCell is called only when the saved value differs
     * from that cleaned value.
     */
    private fun showEditDialog(currentValue: String, editConfig: EditableColumn, row: List<String>) {
        // Remove HTML and badges from current value
        val cleanValue = currentValue
            .replace(Regex("<[^>]*>"), "")
            .replace(Regex("\\[BADGE:[^\\]]*\\]"), "")

        // Create dialog with custom view
        val dialogView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }

        // "select" gives a Spinner over editConfig.options, "number" gives a numeric EditText, and
        // any other type, including null, gives a plain EditText.
        val inputView: View = when (editConfig.type) {
            "select" -> {
                Spinner(activity).apply {
                    val options = editConfig.options ?: emptyList()
                    val adapter = ArrayAdapter(
                        activity,
                        android.R.layout.simple_spinner_item,
                        options
                    )
                    this.adapter = adapter
                    // A value missing from the options gives indexOf -1, which coerceAtLeast turns
                    // into 0, so the first option is preselected.
                    setSelection(options.indexOf(cleanValue).coerceAtLeast(0))
                }
            }
            "number" -> {
                EditText(activity).apply {
                    // Decimal numbers are allowed but not signed ones; min is only shown as a hint
                    // and is not enforced when saving.
                    inputType = InputType.TYPE_CLASS_NUMBER or
                            InputType.TYPE_NUMBER_FLAG_DECIMAL
                    setText(cleanValue)
                    editConfig.min?.let { min ->
                        hint = "Min: $min"
                    }
                }
            }
            else -> { // "text" or null
                EditText(activity).apply {
                    setText(cleanValue)
                }
            }
        }

        dialogView.addView(inputView)

        // Show dialog
        AlertDialog.Builder(activity)
            .setTitle(editConfig.label)
            .setView(dialogView)
            .setPositiveButton("💾 Zapisz") { _, _ ->
                val newValue = when (inputView) {
                    is EditText -> inputView.text.toString()
                    is Spinner -> inputView.selectedItem?.toString() ?: ""
                    else -> ""
                }

                // Saving an unchanged value produces no callback. Comparison is exact, so added
                // surrounding spaces count as a change.
                if (newValue != cleanValue) {
                    onEditCell(editConfig, newValue, row)
                }
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    // === RENDERER FORMULARZY ===

    fun displayInput(response: ApiResponse.InputResponse): View {
        // Clear previous state
        formFields.clear()
        // The maps hold only one form at a time; after this reset, image results or submissions
        // for an earlier form no longer find their fields.
        formFieldsConfig.clear()
        imageFieldsData.clear()

        // Only names, types and readonly flags are logged, not default values.
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "📋 DISPLAYING INPUT FORM: ${response.title}")
        Log.d(TAG, "   Fields count: ${response.fields.size}")
        response.fields.forEachIndexed { i, f ->
            Log.d(TAG, "   [$i] ${f.name} (${f.type}) readonly=${f.readonly}")
        }
        Log.d(TAG, "   Choices count: ${response.choices?.size ?: 0}")
        Log.d(TAG, "════════════════════════════════════════")

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(16, 16, 16, 16)
        }

        val scrollView = ScrollView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val formContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Title
        val titleText = TextView(activity).apply {
            text = response.title
            textSize = scaledTextSize(24f)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 24)
        }
        formContainer.addView(titleText)

        // Content (informational text/HTML)
        if (!response.content.isNullOrEmpty()) {
            val contentView = createContentWebView(response.content)
            contentView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The add_barcode_form gets a tighter margin because its accordion follows
                // directly below the content.
                bottomMargin = if (response.name == "add_barcode_form") 8 else 24
            }
            formContainer.addView(contentView)
        }

        // Choices for add_barcode_form - displayed as collapsible accordion
        if (response.name == "add_barcode_form" && !response.choices.isNullOrEmpty()) {
            // For add_barcode_form the choices go at the top as a collapsed accordion followed by
            // a divider and a label, and the fields below are meant for adding a new entry; other
            // forms show their choices under the submit button instead.
            Log.d(TAG, "   Rendering ${response.choices.size} choices as accordion")

            // Collapsible header
            val accordionHeader = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 4
                    bottomMargin = 4
                }
                setPadding(16, 14, 16, 14)
                setBackgroundColor(Color.parseColor("#EEF2FF"))
            }

            val accordionHeaderText = TextView(activity).apply {
                text = "📋 Kody EAN (${response.choices.size / 2})"
                textSize = scaledTextSize(14f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#3730A3"))
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            accordionHeader.addView(accordionHeaderText)

            val accordionArrow = TextView(activity).apply {
                text = "▼"
                textSize = scaledTextSize(14f)
                setTextColor(Color.parseColor("#3730A3"))
                setPadding(8, 0, 0, 0)
            }
            accordionHeader.addView(accordionArrow)

            formContainer.addView(accordionHeader)

            // Collapsible content
            val accordionContent = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                setPadding(0, 4, 0, 4)
                setBackgroundColor(Color.parseColor("#F8F9FF"))
                // The list starts collapsed and the arrow starts at ▼ to match.
                visibility = View.GONE  // Collapsed by default
            }

            response.choices.forEach { choice ->
                val btn = Button(activity).apply {
                    text = choice.label
                    textSize = scaledTextSize(14f)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(12, 4, 12, 4)
                    }
                    // Choice buttons bypass the form: they call onChoice directly and do not
                    // validate or submit the entered field values.
                    setOnClickListener { onChoice(choice) }
                }
                accordionContent.addView(btn)
            }

            formContainer.addView(accordionContent)

            // Toggle accordion on header click
            accordionHeader.setOnClickListener {
                // Tapping the header flips the visibility and sets ▲ when the list opens and ▼
                // when it closes.
                val isVisible = accordionContent.visibility == View.VISIBLE
                accordionContent.visibility = if (isVisible) View.GONE else View.VISIBLE
                accordionArrow.text = if (isVisible) "▼" else "▲"
            }

            // Divider between choices section and add field
            val divider = View(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    2
                ).apply {
                    topMargin = 12
                    bottomMargin = 12
                }
                setBackgroundColor(Color.parseColor("#E0E0E0"))
            }
            formContainer.addView(divider)

            // Label for "add manually" section
            val addLabel = TextView(activity).apply {
                text = "➕ Dodaj nowy kod EAN:"
                textSize = scaledTextSize(14f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#333333"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = 8
                }
            }
            formContainer.addView(addLabel)
        }

        // Create form fields
        response.fields.forEach { field ->
            formFieldsConfig[field.name] = field

            // Every field is registered in formFieldsConfig, but a type not listed here gets no
            // view in formFields, so it is neither shown nor submitted.
            when (field.type) {
                "hidden" -> {
                    // Hidden fields don't have UI elements
                    // Store default value for later retrieval
                    val dummyView = View(activity).apply {
                        // Hidden fields keep their default value in the tag of a view that is
                        // never attached; submitForm reads that tag back for fields of type
                        // hidden.
                        tag = field.defaultValue ?: ""
                    }
                    // The unattached view is still stored so the hidden value takes part in the
                    // submit loop like any other field.
                    formFields[field.name] = dummyView
                    // Don't add to container - hidden fields are not visible
                }
                "text", "number", "email", "password" -> {
                    formContainer.addView(createLabel(field.label, field.required, field.readonly))
                    val editText = EditText(activity).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = 16
                        }

                        // Only the keyboard and masking change with the type; "number" allows
                        // decimals, and its range is checked later in submitForm.
                        inputType = when (field.type) {
                            "number" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                            "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            else -> InputType.TYPE_CLASS_TEXT
                        }

                        hint = field.placeholder ?: ""
                        setText(field.defaultValue ?: "")
                        textSize = scaledTextSize(16f)
                        // Read-only fields are disabled and greyed, but their text is still
                        // collected and sent on submit.
                        if (field.readonly) {
                            isEnabled = false
                            setTextColor(Color.parseColor("#999999"))
                            setBackgroundColor(Color.parseColor("#F5F5F5"))
                        }
                    }
                    formContainer.addView(editText)
                    formFields[field.name] = editText
                }
                "checkbox" -> {
                    val checkbox = CheckBox(activity).apply {
                        text = field.label
                        // Only the exact strings "true" or "1" start the box checked; any other
                        // default, including null, leaves it unchecked.
                        isChecked = field.defaultValue == "true" || field.defaultValue == "1"
                        textSize = scaledTextSize(16f)
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = 16
                        }
                        if (field.readonly) {
                            isEnabled = false
                        }
                    }
                    formContainer.addView(checkbox)
                    formFields[field.name] = checkbox
                }
                "textarea" -> {
                    formContainer.addView(createLabel(field.label, field.required, field.readonly))
                    val editText = EditText(activity).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = 16
                        }

                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        // The visible height follows field.rows, for example rows = 4 gives 4 to 6
                        // lines; without rows it is 3 to 5 lines.
                        minLines = field.rows ?: 3
                        maxLines = (field.rows ?: 3) + 2
                        hint = field.placeholder ?: ""
                        setText(field.defaultValue ?: "")
                        textSize = scaledTextSize(16f)
                        if (field.readonly) {
                            isEnabled = false
                            setTextColor(Color.parseColor("#999999"))
                            setBackgroundColor(Color.parseColor("#F5F5F5"))
                        }
                    }
                    formContainer.addView(editText)
                    formFields[field.name] = editText
                }
                "select" -> {
                    formContainer.addView(createLabel(field.label, field.required, field.readonly))
                    val spinner = Spinner(activity).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = 16
                        }

                        val options = field.options ?: emptyList()
                        val adapter = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item,
                            options
                        )
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        this.adapter = adapter

                        // A default that is not among the options falls back to the first option;
                        // without a default the Spinner keeps its own initial first item.
                        field.defaultValue?.let { default ->
                            setSelection(options.indexOf(default).coerceAtLeast(0))
                        }

                        if (field.readonly) {
                            isEnabled = false
                        }
                    }
                    formContainer.addView(spinner)
                    formFields[field.name] = spinner
                }
                "image" -> {
                    formContainer.addView(createLabel(field.label, field.required, field.readonly))
                    // createImageField also registers the field in imageFieldsData, which
                    // submitForm uses to read its Base64 value.
                    val imageContainer = createImageField(field)
                    formContainer.addView(imageContainer)
                    // The stored view is the field's LinearLayout; submitForm recognises image
                    // fields by that type plus an imageFieldsData entry.
                    formFields[field.name] = imageContainer
                }
            }
        }

        // Submit button
        val submitButton = Button(activity).apply {
            text = response.submit.label
            textSize = scaledTextSize(16f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 24
                bottomMargin = 12
            }
            setOnClickListener {
                // The click passes the same response object used to build the form, so the submit
                // URL and params match the displayed fields.
                submitForm(response)
            }
        }
        formContainer.addView(submitButton)

        // Choices (for forms other than add_barcode_form where choices are shown at top)
        if (response.name != "add_barcode_form" && !response.choices.isNullOrEmpty()) {
            // These choices are rendered by the shared buttons helper, below a separator, after
            // the submit button.
            Log.d(TAG, "   Rendering ${response.choices.size} choices at bottom")

            val separator = View(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    2
                ).apply {
                    topMargin = 16
                    bottomMargin = 16
                }
                setBackgroundColor(Color.parseColor("#E0E0E0"))
            }
            formContainer.addView(separator)

            val buttonsContainer = createButtonsContainer(response.choices)
            formContainer.addView(buttonsContainer)
        }

        scrollView.addView(formContainer)
        container.addView(scrollView)

        return container
    }

    /**
     * Builds the caption shown above an input: "Name" becomes "Name *" when required, "Name 🔒"
     * when read-only, and "Name * 🔒" when both.
     */
    private fun createLabel(text: String, required: Boolean, readonly: Boolean = false): TextView {
        val labelText = buildString {
            append(text)
            if (required) append(" *")
            if (readonly) append(" 🔒")
        }
        return TextView(activity).apply {
            this.text = labelText
            textSize = scaledTextSize(14f)
            setTextColor(Color.parseColor(if (readonly) "#999999" else "#666666"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 8
            }
        }
    }

    /**
     * Returns a block with a hidden 400-pixel-high preview, a status line and camera, gallery and
     * remove buttons, and records them in imageFieldsData so processImageForField and the remove
     * button can update the same widgets.
     */
    private fun createImageField(field: InputField): LinearLayout {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 16
            }
        }

        // ImageView - larger for better visibility (400px height)
        val imageView = ImageView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                400
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.parseColor("#F0F0F0"))
            visibility = View.GONE
        }
        container.addView(imageView)

        // Status text - shows general status or size+resolution for images
        val statusText = TextView(activity).apply {
            text = "Brak zdjęcia"
            textSize = scaledTextSize(12f)
            setTextColor(Color.GRAY)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 8
                bottomMargin = 8
            }
        }
        container.addView(statusText)

        // Buttons
        val buttonsContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val cameraButton = Button(activity).apply {
            text = "📷 Zrób"
            textSize = scaledTextSize(14f)
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginEnd = 8
            }
            // Both the camera and gallery buttons only hand the field name to onImageFieldAction;
            // the picture reaches this field through processImageForField, which finds it by that
            // same name.
            setOnClickListener {
                onImageFieldAction(field.name, {}, {})
            }
        }
        buttonsContainer.addView(cameraButton)

        val galleryButton = Button(activity).apply {
            text = "🖼️ Wybierz"
            textSize = scaledTextSize(14f)
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginEnd = 8
            }
            setOnClickListener {
                onImageFieldAction(field.name, {}, {})
            }
        }
        buttonsContainer.addView(galleryButton)

        val removeButton = Button(activity).apply {
            text = "🗑️"
            textSize = scaledTextSize(14f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            visibility = View.GONE
            // The remove button becomes visible only after processImageForField has shown an
            // image, and it hides itself again once it has cleared the field.
            setOnClickListener {
                // Clear the image data
                imageFieldsData[field.name]?.let { fieldData ->
                    fieldData.bitmap?.recycle()
                    // Recycling frees the bitmap's memory; clearing both references makes
                    // submitForm send an empty string and a required image field fail validation.
                    fieldData.bitmap = null
                    fieldData.base64 = null

                    // Clear UI
                    imageView.setImageBitmap(null)
                    imageView.visibility = View.GONE
                    visibility = View.GONE
                    statusText.text = "Brak zdjęcia"
                    statusText.setTextColor(Color.GRAY)
                }
            }
        }
        buttonsContainer.addView(removeButton)

        container.addView(buttonsContainer)

        // Store field data - pass statusText for size/resolution info and field config for compression
        imageFieldsData[field.name] = ImageFieldData(imageView, removeButton, statusText, null, null, field)

        // The ImageFieldData entry registered just before this return starts with null bitmap and
        // Base64, which submitForm sends as an empty string until a picture is processed.
        return container
    }

    // Submit form public method
    fun submitForm(response: ApiResponse.InputResponse) {
        // Builds the payload from the form name, the submit params and the current field values,
        // validating each field on the way. The first failed check shows an error dialog and
        // returns, so onFormSubmit is only called when every field passes.
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "📤 SUBMIT FORM START")
        Log.d(TAG, "   Form name: ${response.name ?: "unnamed"}")
        Log.d(TAG, "   API URL: ${response.submit.api}")
        Log.d(TAG, "   Submit params: ${response.submit.params}")
        Log.d(TAG, "   Form fields count: ${formFields.size}")

        // Entries are added in order _form, then params, then fields, so a field whose name
        // matches a param key overwrites the param value.
        val data = mutableMapOf<String, Any>()

        // Add form name
        response.name?.let {
            // The form name travels under the "_form" key; an unnamed form sends no such key.
            data["_form"] = it
            Log.d(TAG, "   ✅ Added _form: $it")
        }

        // Add submit.params as regular data fields
        response.submit.params?.forEach { (key, value) ->
            data[key] = value
            Log.d(TAG, "   ✅ Added param from submit: $key = $value")
        }

        // Collect field values
        formFields.forEach { (name, view) ->
            val field = formFieldsConfig[name]
            // Hidden fields are checked first because their placeholder view is a plain View; the
            // others are read by widget type, and image fields yield their Base64 string or ""
            // when no picture is set.
            val value: Any = when {
                // Hidden fields - return default value from tag
                field?.type == "hidden" -> view.tag as? String ?: ""
                view is EditText -> view.text.toString()
                view is Spinner -> view.selectedItem?.toString() ?: ""
                view is CheckBox -> view.isChecked
                view is LinearLayout && imageFieldsData.containsKey(name) -> {
                    val imageData = imageFieldsData[name]
                    imageData?.base64 ?: ""
                }
                else -> ""
            }

            // Validation
            if (field != null) {
                // The branches are exclusive and checked in order, so an empty required number
                // field reports the required error and skips the numeric checks.
                when {
                    // Only String values are checked for emptiness, so a required checkbox, whose
                    // value is a Boolean, never fails this check.
                    field.required && value is String && value.isEmpty() -> {
                        showError("Pole '${field.label}' jest wymagane")
                        return
                    }
                    // An empty optional number passes and is sent as "". "abc" fails as not a
                    // number, and with min 1 the value "0.5" fails with the >= message; values are
                    // sent as the original strings, not parsed numbers.
                    field.type == "number" && value is String -> {
                        val num = value.toDoubleOrNull()
                        if (num == null && value.isNotEmpty()) {
                            showError("Pole '${field.label}' musi być liczbą")
                            return
                        }
                        if (num != null) {
                            field.min?.let { min ->
                                if (num < min) {
                                    showError("Wartość '${field.label}' musi być >= $min")
                                    return
                                }
                            }
                            field.max?.let { max ->
                                if (num > max) {
                                    showError("Wartość '${field.label}' musi być <= $max")
                                    return
                                }
                            }
                        }
                    }
                }
            }

            // Only values that passed validation reach the map; the loop stops at the first
            // failing field.
            data[name] = value
        }

        // Only field names are logged; values may contain passwords
        Log.d(TAG, "   Form data keys: ${data.keys}")
        Log.d(TAG, "   Calling onFormSubmit")
        Log.d(TAG, "📤 SUBMIT FORM END")
        Log.d(TAG, "════════════════════════════════════════")

        // The payload goes to the callback together with submit.api; this method performs no
        // network call itself.
        onFormSubmit(response.submit.api, data)
    }

    // === RENDERER INFO ===

    fun displayInfo(response: ApiResponse.InfoResponse): View {
        // Same scroll layout as the other screens: an optional title, the content always rendered
        // as HTML, then the choice buttons.
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(16, 16, 16, 16)
        }

        val scrollView = ScrollView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val infoContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Title (if present)
        if (response.title.isNotEmpty()) {
            // An empty title adds no view at all, so the content starts at the top.
            val titleText = TextView(activity).apply {
                text = response.title
                textSize = scaledTextSize(24f)
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 24)
            }
            infoContainer.addView(titleText)
        }

        // Content as HTML
        val contentView = createContentWebView(response.content)
        // Unlike grids and forms, info content is rendered even when it is empty.
        contentView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = 24
        }
        infoContainer.addView(contentView)

        // Buttons
        val buttonsContainer = createButtonsContainer(response.choices)
        infoContainer.addView(buttonsContainer)

        scrollView.addView(infoContainer)
        container.addView(scrollView)

        return container
    }

    /**
     * Renders HTML in a WebView with JavaScript off, after turning [BADGE:color:text] markers into
     * styled spans. The font size follows the user's font scale both in the WebView default
     * setting and in the page CSS.
     */
    private fun createContentWebView(htmlContent: String): WebView {
        return WebView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            settings.apply {
                javaScriptEnabled = false
                // The default font size setting takes whole points, so 16 × 1.1 = 17.6 is
                // truncated to 17; the CSS below keeps the fractional value.
                defaultFontSize = (16 * preferencesManager.fontScale).toInt()
            }

            // Badges must be converted before wrapping so they end up inside the body and pick up
            // the badge classes defined in the style block.
            val processedHtml = parseBadgesInHtml(htmlContent)

            // Add basic styling
            val styledHtml = """
            <html>
            <head>
                <style>
                    body { 
                        font-family: sans-serif; 
                        line-height: 1.6; 
                        padding: 8px;
                        font-size: ${16f * preferencesManager.fontScale}px;
                    }
                    .badge {
                        display: inline-block;
                        padding: 4px 8px;
                        border-radius: 4px;
                        font-size: ${12f * preferencesManager.fontScale}px;
                        font-weight: bold;
                    }
                    .badge-green { background-color: #C8E6C9; color: #2E7D32; }
                    .badge-red { background-color: #FFEBEE; color: #C62828; }
                    .badge-yellow { background-color: #FFF9C4; color: #F57F17; }
                    .badge-blue { background-color: #E3F2FD; color: #1976D2; }
                    .badge-orange { background-color: #FFE0B2; color: #E65100; }
                    .badge-purple { background-color: #E1BEE7; color: #6A1B9A; }
                    .badge-gray { background-color: #F5F5F5; color: #616161; }
                </style>
            </head>
            <body>$processedHtml</body>
            </html>
        """.trimIndent()

            // The page is loaded as UTF-8 with no base URL, so emoji and Polish characters display
            // and relative links have nothing to resolve against.
            loadDataWithBaseURL(null, styledHtml, "text/html", "UTF-8", null)
        }
    }

    /**
     * "[BADGE:Green:OK]" becomes "<span class='badge badge-green'>OK</span>"; the text may contain
     * colons but not ']'. Colours outside the seven styled classes still get the base badge style.
     */
    private fun parseBadgesInHtml(html: String): String {
        // Simple badge parsing in HTML context
        return html.replace(Regex("\\[BADGE:([^:]+):([^\\]]+)\\]")) { matchResult ->
            val color = matchResult.groupValues[1].lowercase()
            val text = matchResult.groupValues[2]
            """<span class='badge badge-$color'>$text</span>"""
        }
    }

    private fun createCollapsibleButtonsContainer(
        choices: List<ChoiceItem>,
        headerLabel: String = "📋 Istniejące kody EAN (${choices.size})",
        startExpanded: Boolean = false
    ): LinearLayout {
        // Wrapper: header + collapsible content
        val wrapper = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 8
            }
        }

        // Clickable header
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(16, 14, 16, 14)
            setBackgroundColor(Color.parseColor("#EEF2FF"))
        }

        val headerText = TextView(activity).apply {
            text = headerLabel
            textSize = scaledTextSize(14f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#3730A3"))
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        header.addView(headerText)

        val arrowText = TextView(activity).apply {
            text = if (startExpanded) "▲" else "▼"
            textSize = scaledTextSize(14f)
            setTextColor(Color.parseColor("#3730A3"))
            setPadding(8, 0, 0, 0)
        }
        header.addView(arrowText)
        wrapper.addView(header)

        // Collapsible content container
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 4, 0, 4)
            setBackgroundColor(Color.parseColor("#F8F9FF"))
            visibility = if (startExpanded) View.VISIBLE else View.GONE
        }

        choices.forEach { choice ->
            val button = Button(activity).apply {
                text = choice.label
                textSize = scaledTextSize(14f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(12, 4, 12, 4)
                }
                setOnClickListener { onChoice(choice) }
            }
            content.addView(button)
        }

        wrapper.addView(content)

        // Toggle expand/collapse on header click
        header.setOnClickListener {
            val isVisible = content.visibility == View.VISIBLE
            content.visibility = if (isVisible) View.GONE else View.VISIBLE
            arrowText.text = if (isVisible) "▼" else "▲"
        }

        return wrapper
    }

    /**
     * One full-width button per choice in list order, each calling onChoice; a null or empty list
     * returns an empty container, so callers can always add the result.
     */
    private fun createButtonsContainer(choices: List<ChoiceItem>?): LinearLayout {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        choices?.forEach { choice ->
            val button = Button(activity).apply {
                text = choice.label
                textSize = scaledTextSize(16f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = 12
                }
                setOnClickListener {
                    onChoice(choice)
                }
            }
            container.addView(button)
        }

        return container
    }

    /**
     * Posts the dialog through runOnUiThread so it is shown on the main thread whichever thread
     * calls it; the title marks it as a validation error.
     */
    private fun showError(message: String) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle("⚠️ Błąd walidacji")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }

}
