// Stand-in for the IDE host.
package com.intellij.openapi.application

import java.awt.EventQueue

object ModalityState {
  fun any() = this
}

object Application {
  /**
   * The modality state is ignored here.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)
}

object ApplicationManager {
  fun getApplication() = Application
}
