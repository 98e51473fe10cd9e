// Stand-in for the package list that React Native's autolinking generates: here it names the Expo
// modules of this project by hand.
package com.facebook.react

import android.app.Application
import expo.modules.composertextlayout.ComposerTextLayoutModule
import expo.modules.gaodemap.ExpoGaodeMapModule
import expo.modules.kotlin.modules.Module

class PackageList(application: Application) {
  val packages: ArrayList<Class<out Module>> =
    arrayListOf(ComposerTextLayoutModule::class.java, ExpoGaodeMapModule::class.java)
}
