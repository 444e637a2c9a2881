// Stand-in for Expo's module runtime (expo-modules-core): a module's definition keeps its name and
// its functions, which the host calls by name, as the JavaScript side would. Async functions run
// on the caller's thread, and every event that a module sends reaches the host.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (List<Any?>) -> Any?>,
) {
  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args.toList())
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) {}

  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }

  @Suppress("UNCHECKED_CAST")
  fun <P0, R> Function(name: String, body: (P0) -> R) { functions[name] = { body(it[0] as P0) } }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = Function(name, body)

  fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
