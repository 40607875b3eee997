// Stand-in for the Flutter engine's DartExecutor, the BinaryMessenger between the platform and Dart. It stands
// for the Dart side too: call() makes a method call as Dart would, and sent keeps what the platform invoked.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor {
    /** What the Result of a Dart call was given by error(). */
    data class Error(val code: String, val message: String?)

    /** Each invokeMethod of the platform side, in order: channel, method, arguments. */
    val sent = ArrayList<Triple<String, String, Any?>>()
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    fun invokeMethod(channel: String, method: String, arguments: Any?) {
        sent.add(Triple(channel, method, arguments))
    }

    /** Calls method on channel as Dart does; returns the success value, or an Error. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Error(errorCode, errorMessage)
            }
        })
        return reply
    }
}
