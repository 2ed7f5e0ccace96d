/*
 * Sends JSON requests to a configured server on a background thread and turns each JSON reply into
 * one of the ApiResponse variants. callApi builds the URL from PreferencesManager, adds the API
 * key header when one is stored, and chooses GET or POST by whether postData is given. It wraps
 * the whole exchange in one try block, so any failure ends in onError. parseResponse dispatches on
 * the reply's "type" field to a per-type parser, and the grid, input and info parsers share the
 * choice and section helpers. onProgress brackets each call: true before the thread starts, false
 * once the response arrives or an error is caught.
 */
package com.lorvetro.scanapp2

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * onProgress receives true when a call starts and false when it finishes, while results go through
 * per-call lambdas. Each call gets its own thread, so several calls can be in flight at once.
 */
class ApiManager(
    private val preferencesManager: PreferencesManager,
    private val onProgress: (Boolean) -> Unit
) {
    companion object {
        private const val TAG = "ApiManager"
        /**
         * Content type for every POST body; toRequestBody encodes the String using the UTF-8
         * charset declared here.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * One client is built per ApiManager and reused by every call, so its connection pool is
     * shared. The connect, read and write phases may each take up to 30 seconds before the call
     * fails into the onError path.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Returns at once; the request runs on a new plain thread, so onSuccess, onError and the
     * closing onProgress(false) are all invoked on that worker thread, not on the caller's thread.
     * Callers that touch views must switch threads themselves. A non-null postData, even an empty
     * map, makes the call a POST; null makes it a GET.
     */
    fun callApi(
        endpoint: String,
        postData: Map<String, Any?>? = null,
        onSuccess: (ApiResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        Log.d(TAG, "=== API Call START ===")
        Log.d(TAG, "Endpoint: $endpoint")
        Log.d(TAG, "Method: ${if (postData != null) "POST" else "GET"}")

        // Signalled on the calling thread before the worker starts, so progress shows even if the
        // thread is slow to be scheduled.
        onProgress(true)

        Thread {
            try {
                val fullUrl = buildUrl(endpoint)
                Log.d(TAG, "Full URL: $fullUrl")

                val requestBuilder = Request.Builder()
                    .url(fullUrl)
                    .addHeader("Accept", "application/json")

                // Add API Key header if present
                if (preferencesManager.apiKey.isNotEmpty()) {
                    // An empty stored key sends no header at all, rather than a header with an
                    // empty value.
                    requestBuilder.addHeader("X-API-Key", preferencesManager.apiKey)
                    Log.d(TAG, "Added API Key header")
                }

                // POST request
                if (postData != null) {
                    val jsonBody = JSONObject(postData).toString()
                    Log.d(TAG, "POST JSON length: ${jsonBody.length} chars")
                    // Only the first 500 characters are logged, so large payloads do not flood the
                    // log.
                    Log.d(TAG, "POST JSON preview: ${jsonBody.take(500)}")
                    requestBuilder.post(jsonBody.toRequestBody(JSON_MEDIA_TYPE))
                } else {
                    Log.d(TAG, "GET request (no POST data)")
                }

                // execute() blocks this worker thread until the server answers or a timeout fires.
                // string() then reads the whole body into memory once, and that single string is
                // reused for logging and parsing.
                val response = client.newCall(requestBuilder.build()).execute()
                val responseBody = response.body?.string()

                Log.d(TAG, "Response code: ${response.code}")
                Log.d(TAG, "Response body length: ${responseBody?.length ?: 0}")
                Log.d(TAG, "Response body preview: ${responseBody?.take(500)}")

                // Progress is cleared as soon as the server answered, before the status and
                // parsing checks. If those later throw, the catch block calls onProgress(false)
                // again, so the callback receives false twice in that case.
                onProgress(false)

                // Non-2xx statuses are turned into exceptions so they share the single error path
                // below; the body is logged but not passed to onError.
                if (!response.isSuccessful) {
                    throw Exception("HTTP ${response.code}: ${response.message}")
                }

                // Null and empty bodies are rejected here, before JSONObject would throw its own,
                // less specific parse error.
                if (responseBody.isNullOrEmpty()) {
                    throw Exception("Pusta odpowiedź z serwera")
                }

                // Parse JSON response
                val jsonResponse = JSONObject(responseBody)
                // A top-level JSON array or malformed text makes the JSONObject constructor above
                // throw JSONException, which the catch turns into onError.
                val apiResponse = parseResponse(jsonResponse)

                // onSuccess runs inside the try, so an exception thrown by the caller's own
                // handler is also caught and reported through onError.
                onSuccess(apiResponse)
                Log.d(TAG, "=== API Call END (success) ===")

            } catch (e: Exception) {
                Log.e(TAG, "=== API Call END (error) ===", e)
                onProgress(false)
                // The message carries the exception text plus a fixed Polish checklist for the
                // user; the stack trace goes only to the log.
                onError("Błąd API:\n\n${e.message}\n\nSprawdź:\n• Połączenie internetowe\n• URL i API Key\n• Logi serwera")
            }
        }.start()
    }

    /**
     * Absolute http or https endpoints pass through untouched. Anything else is joined to the
     * stored base URL with exactly one slash, after trimming whitespace and slashes at the seam.
     * Example: base "x/api/" and endpoint " /menu" give "x/api/menu". The prefix check is
     * case-sensitive and runs before trimming, so an endpoint with whitespace before its scheme is
     * treated as relative.
     */
    private fun buildUrl(endpoint: String): String {
        return if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) {
            endpoint
        } else {
            val apiUrl = preferencesManager.apiUrl.trim().trimEnd('/')
            val endpointClean = endpoint.trim().trimStart('/')
            "$apiUrl/$endpointClean"
        }
    }

    /**
     * Dispatches on the "type" string. A missing field reads as "" and, like any unrecognised
     * value, lands in the fallback. "async" and "job" are aliases for the same parser. The keys()
     * log lists every top-level key to help diagnose a wrong type.
     */
    private fun parseResponse(json: JSONObject): ApiResponse {
        val type = json.optString("type", "")
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "🔍 PARSE RESPONSE")
        Log.d(TAG, "   Type field: '$type'")
        Log.d(TAG, "   JSON keys: ${json.keys().asSequence().toList()}")
        Log.d(TAG, "═══════════════════════════════════════")

        return when (type) {
            "menu" -> {
                Log.d(TAG, "Parsing as MenuResponse")
                parseMenu(json)
            }
            "info" -> {
                Log.d(TAG, "Parsing as InfoResponse")
                parseInfo(json)
            }
            "input" -> {
                Log.d(TAG, "Parsing as InputResponse")
                parseInput(json)
            }
            "grid" -> {
                Log.d(TAG, "Parsing as GridResponse")
                parseGrid(json)
            }
            "async" -> {
                Log.d(TAG, "Parsing as AsyncJobResponse")
                parseAsyncJob(json)
            }
            "job" -> {
                Log.d(TAG, "Parsing as AsyncJobResponse")
                parseAsyncJob(json)
            }
            "toast" -> {
                Log.d(TAG, "Parsing as ToastResponse")
                parseToast(json)
            }
            else -> {
                // The fallback builds an InfoResponse with no choices, taking its text from
                // "message" first and "content" second. Example: {"message":"Done"} yields title
                // "Informacja" and content "Done"; an object with neither key yields "Brak
                // danych".
                Log.e(TAG, "⚠️ Unknown type '$type', fallback to InfoResponse")
                // Fallback na InfoResponse
                ApiResponse.InfoResponse(
                    title = json.optString("title", "Informacja"),
                    content = json.optString("message", json.optString("content", "Brak danych")),
                    choices = emptyList()
                )
            }
        }
    }

    /**
     * Each entry of "items" must be a JSON object. getJSONObject throws on anything else and fails
     * the whole call, unlike the grid parsers, which skip such entries. A missing "items" gives an
     * empty menu. Params values are read with getString, so numbers arrive in their string form.
     */
    private fun parseMenu(json: JSONObject): ApiResponse.MenuResponse {
        val title = json.optString("title", "Menu")
        val itemsArray = json.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<ApiMenuItem>()

        for (i in 0 until itemsArray.length()) {
            val item = itemsArray.getJSONObject(i)
            items.add(
                ApiMenuItem(
                    id = item.optString("id", ""),
                    label = item.optString("label", ""),
                    icon = item.optString("icon", null),
                    action = item.optString("action", null),
                    api = item.optString("api", null),
                    params = item.optJSONObject("params")?.let { paramsObj ->
                        paramsObj.keys().asSequence().associateWith { key ->
                            paramsObj.getString(key)
                        }
                    }
                )
            )
        }

        return ApiResponse.MenuResponse(title, items)
    }

    /**
     * Beyond title and columns, every part is optional and stays null when its key is absent,
     * which keeps "not sent" distinct from "sent empty"; title defaults to "" and columns to an
     * empty list. Each row must be a JSON array, since getJSONArray throws otherwise. Action,
     * button and editable entries that are not objects are dropped by mapNotNull.
     */
    private fun parseGrid(json: JSONObject): ApiResponse.GridResponse {
        val title = json.optString("title", "")
        val content = json.optString("content", null)

        // Parse columns
        val columnsArray = json.optJSONArray("columns") ?: JSONArray()
        val columns = (0 until columnsArray.length()).map { idx ->
            columnsArray.getString(idx)
        }

        // Parse rows (opcjonalne)
        val rows = json.optJSONArray("rows")?.let { rowsArray ->
            (0 until rowsArray.length()).map { i ->
                val row = rowsArray.getJSONArray(i)
                (0 until row.length()).map { j -> row.optString(j, "") }
            }
        }

        // Parse actions (opcjonalne)
        val actions = json.optJSONObject("actions")?.let { actionsObj ->
            val actionsItemsArray = actionsObj.optJSONArray("items") ?: JSONArray()
            // Non-object entries are dropped, so this list can be shorter than the JSON array. An
            // "actions" object without "items" still yields a GridActions with an empty list.
            val items = (0 until actionsItemsArray.length()).mapNotNull { idx ->
                actionsItemsArray.optJSONObject(idx)?.let { actionItem ->
                    GridActionItem(
                        label = actionItem.optString("label", ""),
                        description = actionItem.optString("description", null),
                        icon = actionItem.optString("icon", null),
                        api = actionItem.optString("api", ""),
                        confirm = actionItem.optString("confirm", null),
                        params = actionItem.optJSONObject("params")?.let { paramsObj ->
                            paramsObj.keys().asSequence().associateWith { key ->
                                paramsObj.getString(key)
                            }
                        }
                    )
                }
            }
            GridActions(
                title = actionsObj.optString("title", null),
                items = items
            )
        }

        // Parse choices (przyciski pod tabelą, opcjonalne)
        val buttons = json.optJSONArray("buttons")?.let { btnArray ->
            (0 until btnArray.length()).mapNotNull { i ->
                btnArray.optJSONObject(i)?.let { btn ->
                    ChoiceItem(
                        label = btn.optString("label", ""),
                        api = btn.optString("api", null),
                        action = btn.optString("action", null),
                        confirm = btn.optString("confirm", null),
                        params = btn.optJSONObject("params")?.let { paramsObj ->
                            paramsObj.keys().asSequence().associateWith { key ->
                                paramsObj.getString(key)
                            }
                        }
                    )
                }
            }
        }

        // Parse editable columns
        val editable = json.optJSONArray("editable")?.let { editArray ->
            (0 until editArray.length()).mapNotNull { idx ->
                editArray.optJSONObject(idx)?.let { edit ->
                    EditableColumn(
                        column  = edit.optInt("column", 0),
                        type    = edit.optString("type", "text"),
                        label   = edit.optString("label", ""),
                        api     = edit.optString("api", ""),
                        min     = if (edit.has("min")) edit.optInt("min") else null,
                        max     = if (edit.has("max")) edit.optInt("max") else null,
                        options = edit.optJSONArray("options")?.let { opts ->
                            (0 until opts.length()).map { opts.optString(it, "") }
                        }
                    )
                }
            }
        }

        // Parse column widths
        val widths = json.optJSONArray("widths")?.let { widthsArray ->
            (0 until widthsArray.length()).map { idx -> widthsArray.optInt(idx, 0) }
        }

        // Parse column alignments
        val aligns = json.optJSONArray("aligns")?.let { alignsArray ->
            (0 until alignsArray.length()).map { idx -> alignsArray.optString(idx, "left") }
        }

        // Parse submit action
        val submit = json.optJSONObject("submit")?.let { submitObj ->
            SubmitAction(
                label  = submitObj.optString("label", "Submit"),
                api    = submitObj.optString("api", ""),
                params = submitObj.optJSONObject("params")?.let { paramsObj ->
                    paramsObj.keys().asSequence().associateWith { key ->
                        paramsObj.getString(key)
                    }
                }
            )
        }

        // Parse sections (opcjonalne - sekcje rozwijane)
        val sections = json.optJSONArray("sections")?.let { sectionsArray ->
            parseSections(sectionsArray)
        }

        Log.d(TAG, "   sections count: ${sections?.size ?: 0}")

        // Defaults applied above: an editable entry gets column 0 and type "text", and its min and
        // max stay null unless the key exists. Unreadable widths become 0 and aligns become
        // "left". Submit defaults to label "Submit" with api "". Example: "widths": [120, "x"]
        // gives [120, 0].
        return ApiResponse.GridResponse(
            title = title,
            content = content,
            columns = columns,
            rows = rows,
            actions = actions,
            buttons = buttons,
            editable = editable,
            widths = widths,
            aligns = aligns,
            submit = submit,
            sections = sections
        )
    }

    /**
     * Sections use different defaults from the top-level grid: columns and rows become empty lists
     * instead of null, and collapsed defaults to true. Widths and aligns use getInt and getString
     * here, so a non-numeric width throws and fails the whole response, whereas the grid's own
     * widths fall back to 0.
     */
    private fun parseSections(sectionsArray: JSONArray): List<GridSection> {
        return (0 until sectionsArray.length()).mapNotNull { i ->
            sectionsArray.optJSONObject(i)?.let { sectionObj ->
                // Parse columns
                val columns = sectionObj.optJSONArray("columns")?.let { colArray ->
                    (0 until colArray.length()).map { idx -> colArray.getString(idx) }
                } ?: emptyList()

                // Parse widths (opcjonalne)
                val widths = sectionObj.optJSONArray("widths")?.let { widthsArray ->
                    (0 until widthsArray.length()).map { idx -> widthsArray.getInt(idx) }
                }

                // Parse aligns (opcjonalne)
                val aligns = sectionObj.optJSONArray("aligns")?.let { alignsArray ->
                    (0 until alignsArray.length()).map { idx -> alignsArray.getString(idx) }
                }

                // Parse rows
                val rows = sectionObj.optJSONArray("rows")?.let { rowsArray ->
                    (0 until rowsArray.length()).map { rowIdx ->
                        val rowArray = rowsArray.getJSONArray(rowIdx)
                        (0 until rowArray.length()).map { colIdx ->
                            rowArray.optString(colIdx, "")
                        }
                    }
                } ?: emptyList()

                // Parse actions (opcjonalne)
                val actions = sectionObj.optJSONObject("actions")?.let { actionsObj ->
                    val actionsItemsArray = actionsObj.optJSONArray("items") ?: JSONArray()
                    val items = (0 until actionsItemsArray.length()).mapNotNull { idx ->
                        actionsItemsArray.optJSONObject(idx)?.let { actionItem ->
                            GridActionItem(
                                label = actionItem.optString("label", ""),
                                description = actionItem.optString("description", null),
                                icon = actionItem.optString("icon", null),
                                api = actionItem.optString("api", ""),
                                confirm = actionItem.optString("confirm", null),
                                params = actionItem.optJSONObject("params")?.let { paramsObj ->
                                    paramsObj.keys().asSequence().associateWith { key ->
                                        paramsObj.getString(key)
                                    }
                                }
                            )
                        }
                    }
                    GridActions(
                        title = actionsObj.optString("title", null),
                        items = items
                    )
                }

                // Section action items follow the same skip-non-objects rule as the grid's
                // top-level actions; style is null when absent.
                GridSection(
                    title = sectionObj.optString("title", ""),
                    collapsed = sectionObj.optBoolean("collapsed", true),
                    style = sectionObj.optString("style", null),
                    columns = columns,
                    widths = widths,
                    aligns = aligns,
                    rows = rows,
                    actions = actions
                )
            }
        }
    }

    /**
     * A non-object entry in "fields" throws and fails the whole call; an absent "fields" gives an
     * empty list and an error log. Integer settings such as min, max, rows, maxWidth, maxHeight
     * and quality are null unless their key exists, and optInt then gives 0 for non-numeric
     * values. submit is never null: without a "submit" object it becomes label "Submit" with an
     * empty api. choices stays null when absent.
     */
    private fun parseInput(json: JSONObject): ApiResponse.InputResponse {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "🔍 PARSE INPUT START")
        Log.d(TAG, "   Raw JSON: $json")

        val name = json.optString("name", null)
        val title = json.optString("title", "")
        val content = json.optString("content", null)

        Log.d(TAG, "   name: $name")
        Log.d(TAG, "   title: $title")
        Log.d(TAG, "   content: $content")

        val fieldsArray = json.optJSONArray("fields")
        Log.d(TAG, "   fieldsArray is null: ${fieldsArray == null}")
        Log.d(TAG, "   fieldsArray length: ${fieldsArray?.length() ?: 0}")

        val fields = fieldsArray?.let { fieldsArr ->
            (0 until fieldsArr.length()).map { i ->
                Log.d(TAG, "   Parsing field $i...")
                val field = fieldsArr.getJSONObject(i)
                Log.d(TAG, "     Field $i JSON: $field")

                val options = field.optJSONArray("options")?.let { optionsArray ->
                    (0 until optionsArray.length()).map { idx -> optionsArray.getString(idx) }
                }

                InputField(
                    name = field.optString("name", ""),
                    label = field.optString("label", ""),
                    type = field.optString("type", "text"),
                    required = field.optBoolean("required", false),
                    min = if (field.has("min")) field.optInt("min") else null,
                    max = if (field.has("max")) field.optInt("max") else null,
                    options = options,
                    defaultValue = field.optString("defaultValue", null),
                    placeholder = field.optString("placeholder", null),
                    rows = if (field.has("rows")) field.optInt("rows") else null,
                    maxWidth = if (field.has("maxWidth")) field.optInt("maxWidth") else null,
                    maxHeight = if (field.has("maxHeight")) field.optInt("maxHeight") else null,
                    quality = if (field.has("quality")) field.optInt("quality") else null,
                    barcode = field.optBoolean("barcode", false),
                    readonly = field.optBoolean("readonly", false)
                )
            }
        } ?: emptyList<InputField>().also {
            Log.e(TAG, "   Using empty fields list")
        }

        Log.d(TAG, "   Parsed ${fields.size} fields")

        val submitObj = json.optJSONObject("submit")
        Log.d(TAG, "   submitObj is null: ${submitObj == null}")

        val submit = submitObj?.let { obj ->
            SubmitAction(
                label = obj.optString("label", "Submit"),
                api = obj.optString("api", ""),
                params = obj.optJSONObject("params")?.let { params ->
                    params.keys().asSequence().associateWith { key ->
                        params.getString(key)
                    }
                }
            )
        } ?: SubmitAction("Submit", "", null)

        val autoSubmit = json.optBoolean("autoSubmit", false)
        Log.d(TAG, "   autoSubmit: $autoSubmit")

        val choices = json.optJSONArray("choices")?.let { choicesArray ->
            parseChoices(choicesArray)
        }
        Log.d(TAG, "   choices count: ${choices?.size ?: 0}")

        Log.d(TAG, "🔍 PARSE INPUT END")
        Log.d(TAG, "═══════════════════════════════════════")

        // Arguments are positional here, so their order must match the InputResponse constructor.
        return ApiResponse.InputResponse(name, title, content, fields, submit, autoSubmit, choices)
    }

    /**
     * A missing "choices" becomes an empty list here, not null as in parseInput; title and content
     * default to "".
     */
    private fun parseInfo(json: JSONObject): ApiResponse.InfoResponse {
        val title = json.optString("title", "")
        val content = json.optString("content", "")

        val choicesArray = json.optJSONArray("choices") ?: JSONArray()
        val choices = parseChoices(choicesArray)

        return ApiResponse.InfoResponse(title, content, choices)
    }

    /**
     * A missing job_id becomes "". poll_interval defaults to 2000, which is also used when the
     * value is not numeric. cancel_api stays null when absent.
     */
    private fun parseAsyncJob(json: JSONObject): ApiResponse.AsyncJobResponse {
        return ApiResponse.AsyncJobResponse(
            title = json.optString("title", "Przetwarzanie..."),
            jobId = json.optString("job_id", ""),
            pollInterval = json.optInt("poll_interval", 2000),
            cancelApi = json.optString("cancel_api", null)
        )
    }

    private fun parseToast(json: JSONObject): ApiResponse.ToastResponse {
        val message = json.optString("message", "")
        val duration = json.optString("duration", "short")
        // An empty "action" string is normalised to null, so only a non-empty value counts as an
        // action; duration defaults to "short".
        val action = json.optString("action", null).let { if (it.isNullOrEmpty()) null else it }

        Log.d(TAG, "Toast parsed - message: '$message', duration: '$duration', action: '$action'")

        return ApiResponse.ToastResponse(
            message = message,
            duration = duration,
            action = action
        )
    }

    /**
     * Shared by info and input replies. Each entry must be a JSON object, since getJSONObject
     * throws otherwise. Params values here use optString with "" as the default, unlike the other
     * params maps, which use getString.
     */
    private fun parseChoices(choicesArray: JSONArray): List<ChoiceItem> {
        return (0 until choicesArray.length()).map { i ->
            val choice = choicesArray.getJSONObject(i)
            ChoiceItem(
                label = choice.optString("label", ""),
                api = choice.optString("api", null),
                action = choice.optString("action", null),
                confirm = choice.optString("confirm", null),
                params = choice.optJSONObject("params")?.let { paramsObj ->
                    paramsObj.keys().asSequence().associateWith { key ->
                        paramsObj.optString(key, "")
                    }
                }
            )
        }
    }
}
