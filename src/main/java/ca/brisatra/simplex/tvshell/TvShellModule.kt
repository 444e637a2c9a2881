package ca.brisatra.simplex.tvshell

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Expo module registered under the name `TvShell`. */
class TvShellModule : Module() {
  override fun definition() = ModuleDefinition {
    // Declares only the name, with no functions, events or views.
    Name("TvShell")
  }
}
