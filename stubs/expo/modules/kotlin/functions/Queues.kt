// Stand-in for Expo's queues a module function may run on.
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
  DEFAULT,
}
