// Stand-in for the Flutter engine's FlutterEngine: only its dartExecutor, the messenger to the Dart side.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
