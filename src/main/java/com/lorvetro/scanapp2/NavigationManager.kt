/*
 * Keeps an in-memory back stack of screen endpoints, each with optional post data, and turns back,
 * refresh and pop requests into calls to the constructor callbacks. push, replace and
 * replaceToRoot only edit the stack and never invoke a callback, so the caller has to load the new
 * screen itself. navigateBack, refresh and popToFirstInput read the stack top and hand it to
 * onNavigate with isBack set to true, or call onLoadMenu when there is nothing to show. Endpoints
 * are matched by the text before the first "?", so a different query string still counts as the
 * same screen.
 */
package com.lorvetro.scanapp2

import android.util.Log

class NavigationManager(
        private val onNavigate: (endpoint: String, postData: Map<String, Any?>?, isBack: Boolean) -> Unit,
        private val onShowWelcome: () -> Unit,
        private val onLoadMenu: () -> Unit
) {
    /**
     * The last element is the screen currently shown; entries are only added or removed at the
     * end, except in replaceToRoot, which overwrites an earlier slot.
     */
    private val stack = mutableListOf<NavigationEntry>()

    companion object {
        private const val TAG = "NavigationManager"
    }

    fun push(endpoint: String, postData: Map<String, Any?>? = null) {
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "📥 PUSH")
        Log.d(TAG, "   Endpoint: $endpoint")
        Log.d(TAG, "   Stack BEFORE: ${stack.map { it.endpoint }}")
        stack.add(NavigationEntry(endpoint, postData))
        Log.d(TAG, "   Stack AFTER: ${stack.map { it.endpoint }}")
        Log.d(TAG, "════════════════════════════════════════")
    }

    /**
     * On an empty stack nothing is removed, so the stack goes from 0 entries to 1.
     */
    fun replace(endpoint: String, postData: Map<String, Any?>? = null) {
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "🔄 REPLACE")
        Log.d(TAG, "   New endpoint: $endpoint")
        Log.d(TAG, "   Stack BEFORE: ${stack.map { it.endpoint }}")
        if (stack.isNotEmpty()) {
            stack.removeAt(stack.size - 1)
        }
        stack.add(NavigationEntry(endpoint, postData))
        Log.d(TAG, "   Stack AFTER: ${stack.map { it.endpoint }}")
        Log.d(TAG, "════════════════════════════════════════")
    }

    fun replaceToRoot(endpoint: String, postData: Map<String, Any?>? = null) {
        // For example, "scan?id=3" gives the base "scan", and an endpoint without "?" is its own
        // base.
        val baseEndpoint = endpoint.split("?").first()
        Log.d(TAG, "🔁 REPLACE TO ROOT: $endpoint")
        Log.d(TAG, "   Stack BEFORE: ${stack.map { it.endpoint }}")

        // Buscar la primera ocurrencia del mismo endpoint base
        val firstIndex =
                stack.indexOfFirst { it.endpoint.split("?").first() == baseEndpoint }
        // Trace: with [menu, list, scan?id=1, detail], replaceToRoot("scan?id=2") finds index 2,
        // drops detail and overwrites that slot, giving [menu, list, scan?id=2]. The stack never
        // grows in this branch.
        if (firstIndex >= 0) {
            // Hay un duplicado! Destruir todo lo que está por encima de la ocurrencia
            while (stack.size > firstIndex + 1) {
                stack.removeAt(stack.size - 1)
            }
            // Reemplazar en la misma posición por la nueva data (recargar limpio)
            stack[firstIndex] = NavigationEntry(endpoint, postData)
        } else {
            // Eliminar la pantalla actual y apilar la nueva
            if (stack.isNotEmpty()) {
                stack.removeAt(stack.size - 1)
            }
            stack.add(NavigationEntry(endpoint, postData))
        }

        Log.d(TAG, "   Stack AFTER: ${stack.map { it.endpoint }}")
    }

    fun navigateBack() {
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "⬅️ NAVIGATE BACK")
        Log.d(TAG, "   Stack BEFORE: ${stack.map { it.endpoint }}")

        when {
            stack.size > 1 -> {
                // The top is removed before last() is read, so previous is the screen underneath
                // it; the size check guarantees one entry is still left.
                stack.removeAt(stack.size - 1)
                val previous = stack.last()

                Log.d(TAG, "   → Navigating to: ${previous.endpoint}")
                Log.d(TAG, "   Stack AFTER: ${stack.map { it.endpoint }}")
                Log.d(TAG, "════════════════════════════════════════")
                onNavigate(previous.endpoint, previous.postData, true)
            }
            // The single remaining entry is not popped; only onLoadMenu is called, so the stack
            // keeps that entry.
            stack.size == 1 -> {
                Log.d(TAG, "   → Only menu in stack - loadMainMenu()")
                Log.d(TAG, "════════════════════════════════════════")
                onLoadMenu() // ← Menú principal
            }
            else -> {
                Log.w(TAG, "   → Stack empty - loadMainMenu()")
                Log.d(TAG, "════════════════════════════════════════")
                onLoadMenu() // ← Menú principal
            }
        }
    }

    fun refresh() {
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "🔄 REFRESH")
        Log.d(TAG, "   Stack: ${stack.map { it.endpoint }}")

        if (stack.isNotEmpty()) {
            val current = stack.last()
            Log.d(TAG, "   → Refreshing: ${current.endpoint}")
            Log.d(TAG, "   → postData: ${current.postData != null}")
            Log.d(TAG, "════════════════════════════════════════")
            // The stored postData is sent again, so the screen reloads with the same request data
            // it was first opened with.
            onNavigate(current.endpoint, current.postData, true)
        } else {
            Log.d(TAG, "   → Stack empty - loadMainMenu()")
            Log.d(TAG, "════════════════════════════════════════")
            onLoadMenu() // ← Menú principal
        }
    }

    fun isEmpty(): Boolean = stack.isEmpty()

    fun clear() {
        Log.d(TAG, "🗑️ CLEAR: ${stack.map { it.endpoint }}")
        stack.clear()
    }

    fun getCurrentEndpoint(): String? = stack.lastOrNull()?.endpoint

    fun getStackSize(): Int = stack.size

    /**
     * Builds a new list of endpoint strings only; post data is not exposed and later stack changes
     * do not affect the returned list.
     */
    fun getFullStack(): List<String> = stack.map { it.endpoint }

    /**
     * Elimina de la pila todo lo que está por encima de la primera entrada con el mismo
     * endpoint base que la actual y recarga esa entrada.
     */
    fun popToFirstInput() {
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "🔙 POP TO FIRST INPUT")
        Log.d(TAG, "   Stack BEFORE: ${stack.map { it.endpoint }}")

        // With zero or one entry there is nothing above a first occurrence, so the top is
        // reloaded, or the menu is loaded when the stack is empty.
        if (stack.size <= 1) {
            if (stack.isNotEmpty()) {
                val target = stack.last()
                Log.d(TAG, "   → Only 1 entry, refreshing: ${target.endpoint}")
                Log.d(TAG, "════════════════════════════════════════")
                onNavigate(target.endpoint, target.postData, true)
            } else {
                Log.d(TAG, "   → Stack empty → loadMenu")
                Log.d(TAG, "════════════════════════════════════════")
                onLoadMenu()
            }
            return
        }

        // Identificamos el Endpoint base de la pantalla actual
        val currentEndpoint = stack.last()
        val baseEndpoint = currentEndpoint.endpoint.split("?").first()

        // Buscamos desde el inicio de la pila la primera pantalla con este mismo Endpoint base
        val firstIndex = stack.indexOfFirst {
            it.endpoint.split("?").first() == baseEndpoint
        }

        // The top entry always matches its own base, so firstIndex is never negative here. It
        // equals size - 1 only when no earlier entry shares the base, and that case falls through
        // to a plain reload. Trace: [menu, input?a, input?b, input?c] gives firstIndex 1 and
        // becomes [menu, input?a], which is then reloaded with its own post data.
        if (firstIndex >= 0 && firstIndex < stack.size - 1) {
            // Destruimos todo lo que haya después del primer input
            while (stack.size > firstIndex + 1) {
                stack.removeAt(stack.size - 1)
            }
            
            val target = stack.last()
            Log.d(TAG, "   → Navigating to first: ${target.endpoint}")
            Log.d(TAG, "   Stack AFTER: ${stack.map { it.endpoint }}")
            Log.d(TAG, "════════════════════════════════════════")
            onNavigate(target.endpoint, target.postData, true)
        } else {
            // Si no hay hijos después, simplemente refrescamos
            val target = stack.last()
            Log.d(TAG, "   → Already at first entry, refreshing: ${target.endpoint}")
            Log.d(TAG, "════════════════════════════════════════")
            onNavigate(target.endpoint, target.postData, true)
        }
    }

}
