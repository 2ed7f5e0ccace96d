/*
 * Defines the closed set of reply shapes a server call can yield, so a `when` expression over
 * ApiResponse must handle all six subclasses. Each is an immutable data class of screen content;
 * menus reuse ApiMenuItem, while info, input and grid replies share ChoiceItem lists.
 */
package com.lorvetro.scanapp2

sealed class ApiResponse {
    data class MenuResponse(val title: String, val items: List<ApiMenuItem>) : ApiResponse()
    
    data class InfoResponse(
        val title: String,
        val content: String,
        val choices: List<ChoiceItem>
    ) : ApiResponse()
    
    data class ToastResponse(
        val message: String,
        val duration: String,
        val action: String?
    ) : ApiResponse()
    
    /**
     * Without an explicit value pollInterval is 2000, but cancelApi has no default and must be
     * passed, even as null.
     */
    data class AsyncJobResponse(
        val title: String,
        val jobId: String,
        val pollInterval: Int = 2000,
        val cancelApi: String?
    ) : ApiResponse()

    data class InputResponse(
        val name: String?,
        val title: String,
        val content: String?,
        val fields: List<InputField>,
        val submit: SubmitAction,
        val autoSubmit: Boolean = false,
        val choices: List<ChoiceItem>? = null
    ) : ApiResponse()

    /**
     * Only title and columns are non-null; all other fields accept null, yet only submit and
     * sections may be omitted.
     */
    data class GridResponse(
        val title: String,
        val content: String?,
        val columns: List<String>,
        val rows: List<List<String>>?,
        val actions: GridActions?,
        val buttons: List<ChoiceItem>?,
        val editable: List<EditableColumn>?,
        val widths: List<Int>?,
        val aligns: List<String>?,
        val submit: SubmitAction? = null,
        val sections: List<GridSection>? = null
    ) : ApiResponse()
}
