// Stand-in for the registrant that the Flutter tool writes from the Dart project's plugins. No plugin is here,
// so it registers none.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {}
}
