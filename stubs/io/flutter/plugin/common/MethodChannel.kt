// Stand-in for the Flutter engine's MethodChannel: a named channel on the DartExecutor that stands for Dart.
package io.flutter.plugin.common

import io.flutter.embedding.engine.dart.DartExecutor

class MethodChannel(private val messenger: DartExecutor, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMethodCallHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.invokeMethod(name, method, arguments)
}
