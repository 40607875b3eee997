// Stand-in for the Flutter engine's MethodCall: a method name and its arguments, as sent from Dart.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
