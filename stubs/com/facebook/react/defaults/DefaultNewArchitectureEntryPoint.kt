// Stand-in for React Native's new-architecture entry point: it keeps the release level set.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.EXPERIMENTAL
}
