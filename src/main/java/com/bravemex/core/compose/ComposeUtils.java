/*
 * Reaches into Jetpack Compose internals by reflection so callers can walk a Compose view's layout
 * tree, read each node's bounds, modifiers, semantics and layout id, draw a node onto an Android
 * Canvas, and hide nodes by clearing their placed flag. A static initializer resolves the classes,
 * fields and methods once, trying alternative names where Compose releases differ, and stores the
 * first failure in initError instead of throwing. Callers should check isSupported or
 * getUnsupportedReason first, because after a failed init every handle not yet reached stays null.
 * getNodeDescriptor walks a node's modifier chain and applies mask and unmask lists, while
 * redactNode and unredactNode toggle visibility through a caller-owned list.
 */
package com.bravemex.core.compose;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravemex.core.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComposeUtils {
  // Compose internals
  private static final Class<?> androidComposeViewClass;
  private static final Class<?> androidCanvasClass;
  private static final Class<?> semanticsModifierClass;
  private static final Class<?> layoutIdClass;
  private static final Class<?> graphicsLayerClass;

  private static final Field internalCanvasField;
  private static final Field rootField;
  private static final Field modifierField;
  private static final Field isPlacedField;
  private static final Field outerModifierField;
  private static final Field innerModifierField;
  private static final Field semanticsPropsField;
  private static final Field leftField;
  private static final Field topField;
  private static final Field rightField;
  private static final Field bottomField;
  private static final Field childrenField;
  private static final Field layoutIdField;

  private static final Method layoutIdMethod;
  private static final Method drawMethod;
  private static final Method zSortedChildrenMethod;
  private static final Method measurePolicyMethod;
  private static final Method innerCoordinatorMethod;
  private static final Method touchBoundsInRootMethod;
  private static final Method semanticsConfigMethod;
  private static final Method measurePassDelegateMethod;

  /**
   * Null only when every lookup in the static block completed; isSupported and
   * getUnsupportedReason both read it.
   */
  private static final Throwable initError;

  static {
    Class<?> localAndroidComposeViewClass = null;
    Class<?> localAndroidCanvasClass = null;
    Class<?> localSemanticsModifierClass = null;
    Class<?> localLayoutIdClass = null;
    Class<?> localGraphicsLayerClass = null;

    Field localInternalCanvasField = null;
    Field localRootField = null;
    Field localModifierField = null;
    Field localIsPlacedField = null;
    Field localSemanticsPropsField = null;
    Field localOuterModifierField = null;
    Field localInnerModifierField = null;
    Field localLeftField = null;
    Field localTopField = null;
    Field localRightField = null;
    Field localBottomField = null;
    Field localChildrenField = null;
    Field localLayoutIdField = null;

    Method localZSortedChildrenMethod = null;
    Method localDrawMethod = null;
    Method localMeasurePolicyMethod = null;
    Method localInnerCoordinatorMethod = null;
    Method localTouchBoundsInRootMethod = null;
    Method localSemanticsConfigMethod = null;
    Method localLayoutIdMethod = null;
    Method localMeasurePassDelegateMethod = null;

    Throwable initializationError = null;

    // All lookups share one try block, so the first one that throws skips the rest; catching
    // Throwable keeps class loading from failing and records the cause instead.
    try {
      localAndroidComposeViewClass = ReflectionUtils.getClass("androidx.compose.ui.platform.AndroidComposeView");
      localAndroidCanvasClass = ReflectionUtils.getClass("androidx.compose.ui.graphics.AndroidCanvas");
      final Class<?> layoutNodeClass = ReflectionUtils.getClass("androidx.compose.ui.node.LayoutNode");
      final Class<?> canvasClass = ReflectionUtils.getClass("androidx.compose.ui.graphics.Canvas");
      final Class<?> combinedModifierClass = ReflectionUtils.getClass("androidx.compose.ui.CombinedModifier");

      final Class<?> semanticsConfigClass;
      final Class<?> rectClass;
      final Class<?> vectorClass;

      // The semantics modifier class is tried under three names in order; only the last attempt
      // uses getClass rather than the null-returning maybeGetClass.
      localSemanticsModifierClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.semantics.SemanticsModifierCore");
      if (localSemanticsModifierClass == null) {
        localSemanticsModifierClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.semantics.AppendedSemanticsElement");
      }
      if (localSemanticsModifierClass == null) {
        localSemanticsModifierClass = ReflectionUtils.getClass("androidx.compose.ui.semantics.AppendedSemanticsModifierNodeElement");
      }

      semanticsConfigClass = ReflectionUtils.getClass("androidx.compose.ui.semantics.SemanticsConfiguration");
      // The older LayoutNodeWrapper name is tried before NodeCoordinator; touchBoundsInRoot is
      // later looked up on whichever class was found.
      Class<?> localNodeCoordinatorClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.node.LayoutNodeWrapper");
      if (localNodeCoordinatorClass == null) {
        localNodeCoordinatorClass = ReflectionUtils.getClass("androidx.compose.ui.node.NodeCoordinator");
      }
      rectClass = ReflectionUtils.getClass("androidx.compose.ui.geometry.Rect");
      vectorClass = ReflectionUtils.getClass("androidx.compose.runtime.collection.MutableVector");

      // resolveLayoutIdClass throws when no candidate name resolves, which ends initialization
      // here, so after a successful init layoutIdClass is never null.
      localLayoutIdClass = resolveLayoutIdClass(ReflectionUtils::maybeGetClass);
      localRootField = ReflectionUtils.getField(localAndroidComposeViewClass, "root");
      localInternalCanvasField = ReflectionUtils.getField(localAndroidCanvasClass, "internalCanvas");
      // internalCanvas and isPlaced are the only fields written later (by getAndroidCanvas and
      // setPlaced), and both are made accessible here.
      localInternalCanvasField.setAccessible(true);
      localModifierField = ReflectionUtils.maybeGetField(layoutNodeClass, "modifier");
      if (localModifierField == null) {
        localModifierField = ReflectionUtils.maybeGetField(layoutNodeClass, "_modifier");
      }
      // When LayoutNode has no isPlaced field, the flag is read from the measure pass delegate
      // instead; measurePassDelegateMethod then stays non-null, and that is how setPlaced and
      // isLayoutNodePlaced know to go through the delegate rather than the node.
      localIsPlacedField = ReflectionUtils.maybeGetField(layoutNodeClass, "isPlaced");
      if (localIsPlacedField == null) {
        localMeasurePassDelegateMethod = ReflectionUtils.maybeGetMethod(layoutNodeClass, "getMeasurePassDelegate$ui_release");
        if (localMeasurePassDelegateMethod == null) {
          localMeasurePassDelegateMethod = ReflectionUtils.getMethod(layoutNodeClass, "getMeasurePassDelegate$ui");
        }
        final Class<?> measurePassDelegateClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.node.LayoutNodeLayoutDelegate$MeasurePassDelegate");
        final Class<?> resolvedMeasurePassDelegateClass = measurePassDelegateClass != null
          ? measurePassDelegateClass
          : ReflectionUtils.getClass("androidx.compose.ui.node.MeasurePassDelegate");
        localIsPlacedField = ReflectionUtils.getField(resolvedMeasurePassDelegateClass, "isPlaced");
      }
      localIsPlacedField.setAccessible(true);
      localOuterModifierField = ReflectionUtils.getField(combinedModifierClass, "outer");
      localInnerModifierField = ReflectionUtils.getField(combinedModifierClass, "inner");
      localSemanticsPropsField = ReflectionUtils.getBlacklistedField(semanticsConfigClass, "props");
      localTopField = ReflectionUtils.getField(rectClass, "top");
      localLeftField = ReflectionUtils.getField(rectClass, "left");
      localBottomField = ReflectionUtils.getField(rectClass, "bottom");
      localRightField = ReflectionUtils.getField(rectClass, "right");
      // getChildrenNodes reads this content array out of the vector returned by
      // getZSortedChildren.
      localChildrenField = ReflectionUtils.getField(vectorClass, "content");
      if (localLayoutIdClass != null) {
        localLayoutIdField = ReflectionUtils.maybeGetField(localLayoutIdClass, "layoutId");
        localLayoutIdMethod = ReflectionUtils.maybeGetMethod(localLayoutIdClass, "getLayoutId");
        // Initialization fails unless the layout id class exposes either a layoutId field or a
        // getLayoutId method; updateNodeDescriptor prefers the field when both exist.
        validateLayoutId(localLayoutIdClass, localLayoutIdField, localLayoutIdMethod);
      }
      // The one-argument draw is tried first; if it is absent, graphicsLayerClass is set and the
      // two-argument form taking a graphics layer is used, and drawToCanvas picks its call by
      // whether graphicsLayerClass is null.
      localDrawMethod = ReflectionUtils.maybeGetMethod(layoutNodeClass, "draw$ui_release", canvasClass);
      if (localDrawMethod == null) {
        localGraphicsLayerClass = ReflectionUtils.getClass("androidx.compose.ui.graphics.layer.GraphicsLayer");
        localDrawMethod = ReflectionUtils.maybeGetMethod(layoutNodeClass, "draw$ui_release", canvasClass, localGraphicsLayerClass);
        if (localDrawMethod == null) {
          localDrawMethod = ReflectionUtils.getMethod(layoutNodeClass, "draw$ui", canvasClass, localGraphicsLayerClass);
        }
      }
      localZSortedChildrenMethod = ReflectionUtils.getMethod(layoutNodeClass, "getZSortedChildren");
      localMeasurePolicyMethod = ReflectionUtils.getMethod(layoutNodeClass, "getMeasurePolicy");
      localSemanticsConfigMethod = ReflectionUtils.getMethod(localSemanticsModifierClass, "getSemanticsConfiguration");
      // The inner coordinator getter is tried under three names, the last through getMethod.
      localInnerCoordinatorMethod = ReflectionUtils.maybeGetMethod(layoutNodeClass, "getInnerLayoutNodeWrapper$ui_release");
      if (localInnerCoordinatorMethod == null) {
        localInnerCoordinatorMethod = ReflectionUtils.maybeGetMethod(layoutNodeClass, "getInnerCoordinator$ui_release");
      }
      if (localInnerCoordinatorMethod == null) {
        localInnerCoordinatorMethod = ReflectionUtils.getMethod(layoutNodeClass, "getInnerCoordinator$ui");
      }
      localTouchBoundsInRootMethod = ReflectionUtils.getMethod(localNodeCoordinatorClass, "touchBoundsInRoot");
    } catch (final Throwable throwable) {
      initializationError = throwable;
    }

    // The finals are assigned here, after the try, so each is set exactly once whether or not the
    // lookups finished; any not reached before a failure stay null.
    androidComposeViewClass = localAndroidComposeViewClass;
    androidCanvasClass = localAndroidCanvasClass;
    semanticsModifierClass = localSemanticsModifierClass;
    layoutIdClass = localLayoutIdClass;
    graphicsLayerClass = localGraphicsLayerClass;

    internalCanvasField = localInternalCanvasField;
    rootField = localRootField;
    modifierField = localModifierField;
    isPlacedField = localIsPlacedField;
    semanticsPropsField = localSemanticsPropsField;
    outerModifierField = localOuterModifierField;
    innerModifierField = localInnerModifierField;
    leftField = localLeftField;
    topField = localTopField;
    rightField = localRightField;
    bottomField = localBottomField;
    childrenField = localChildrenField;
    layoutIdField = localLayoutIdField;

    zSortedChildrenMethod = localZSortedChildrenMethod;
    drawMethod = localDrawMethod;
    measurePolicyMethod = localMeasurePolicyMethod;
    innerCoordinatorMethod = localInnerCoordinatorMethod;
    touchBoundsInRootMethod = localTouchBoundsInRootMethod;
    semanticsConfigMethod = localSemanticsConfigMethod;
    layoutIdMethod = localLayoutIdMethod;
    measurePassDelegateMethod = localMeasurePassDelegateMethod;

    initError = initializationError;
  }

  /**
   * Writes the placed flag on the node itself or on its measure pass delegate, depending on which
   * layout the initializer found.
   */
  private static void setPlaced(final Object layoutNode, final boolean placed)
      throws IllegalAccessException, InvocationTargetException {
    if (measurePassDelegateMethod == null) {
      isPlacedField.set(layoutNode, placed);
      return;
    }
    final Object measurePassDelegate = measurePassDelegateMethod.invoke(layoutNode);
    isPlacedField.set(measurePassDelegate, placed);
  }

  protected static void drawToCanvas(final Object layoutNode, final Object canvas) throws IllegalAccessException, InvocationTargetException {
    if (graphicsLayerClass == null) {
      drawMethod.invoke(layoutNode, canvas);
      return;
    }
    // The two-argument draw receives null as its graphics layer argument.
    final Object graphicsLayer = null;
    drawMethod.invoke(layoutNode, canvas, graphicsLayer);
  }

  /**
   * Builds an AndroidCanvas through its no-argument constructor and points its internalCanvas
   * field at the given native canvas, giving drawToCanvas a Compose canvas that draws into it.
   */
  protected static Object getAndroidCanvas(final Canvas nativeCanvas) throws IllegalAccessException, InstantiationException {
    final Object androidCanvas = androidCanvasClass.newInstance();
    internalCanvasField.set(androidCanvas, nativeCanvas);
    return androidCanvas;
  }

  /**
   * Reads the backing content array of the node's z-sorted children vector; a null vector or a
   * non-array value yields an empty array.
   */
  protected static Object[] getChildrenNodes(final Object layoutNode) throws IllegalAccessException, InvocationTargetException {
    final Object childrenVector = zSortedChildrenMethod.invoke(layoutNode);
    if (childrenVector != null) {
      final Object arrayObject = childrenField.get(childrenVector);
      if (arrayObject instanceof Object[]) {
        return (Object[]) arrayObject;
      }
    }

    // Always return an empty array instead of null
    return new Object[0];
  }

  protected static Object getInnerModifier(final Object modifier) throws IllegalAccessException {
    return innerModifierField.get(modifier);
  }

  /**
   * Asks the node's inner coordinator for its touch bounds in root coordinates and copies the four
   * boxed float edges of that Rect into a RectF; null bounds or any null edge give an empty RectF
   * with all four values zero.
   */
  public static RectF getLayoutNodeBounds(final Object layoutNode) throws InvocationTargetException, IllegalAccessException {
    final Object layoutNodeWrapper = innerCoordinatorMethod.invoke(layoutNode);
    final Object touchBounds = touchBoundsInRootMethod.invoke(layoutNodeWrapper);

    if (touchBounds != null) {
      final Float left = (Float) leftField.get(touchBounds);
      final Float top = (Float) topField.get(touchBounds);
      final Float right = (Float) rightField.get(touchBounds);
      final Float bottom = (Float) bottomField.get(touchBounds);

      if (left != null && top != null && right != null && bottom != null) {
        return new RectF(left, top, right, bottom);
      }
    }

    return new RectF();
  }

  /**
   * Falls back to "Unknown" when the node has no measure policy; otherwise the name comes from the
   * policy's runtime class.
   */
  @NonNull
  protected static String getMeasurePolicyName(final Object layoutNode) throws InvocationTargetException, IllegalAccessException {
    final Object measurePolicy = measurePolicyMethod.invoke(layoutNode);
    if (measurePolicy == null) {
      return "Unknown";
    }

    return getNameFromMeasurePolicy(measurePolicy.getClass());
  }

  protected static Object getModifier(final Object layoutNode) throws IllegalAccessException {
    return modifierField.get(layoutNode);
  }

  @NonNull
  protected static String getNameFromMeasurePolicy(final Class<?> measurePolicyClass) {
    String name = "";
    if (measurePolicyClass != null) {
      name = measurePolicyClass.getSimpleName();
      if (name.isEmpty()) {
        // Extract class name from string
        final String className = measurePolicyClass.getName();
        final int start = className.lastIndexOf('.') + 1;
        final int end = className.indexOf('$');
        // Without a '$', indexOf returns -1, so start is not below end and the name stays empty.
        if (start < end) {
          name = className.substring(start, end);
        }
      }
    }

    // Chop off a trailing "Kt" suffix if it exists
    if (name.endsWith("Kt")) {
      name = name.substring(0, name.length() - 2);
    }

    return name;
  }

  /**
   * Returns null for a null node; otherwise every modifier visited can set text, test tag, layout
   * id or the redact and allow state on the descriptor.
   */
  @Nullable
  protected static LayoutNodeDescriptor getNodeDescriptor(final Object layoutNode, final List<Object> mask, final List<Object> unmask) throws IllegalAccessException, InvocationTargetException {
    if (layoutNode == null) {
      return null;
    }

    final String measurePolicyName = getMeasurePolicyName(layoutNode);
    final LayoutNodeDescriptor result = new LayoutNodeDescriptor(measurePolicyName);

    Object modifier = getModifier(layoutNode);
    // Each step handles the current modifier and its inner part, then moves to its outer part. A
    // modifier that is not a CombinedModifier makes the inner or outer field read throw
    // IllegalArgumentException, which the catch below absorbs, so the walk ends there and the
    // partly filled descriptor is still returned.
    try {
      // Update the node descriptor with modifiers until the modifier chain doesn't have anymore
      while (modifier != null) {
        updateNodeDescriptor(result, modifier, mask, unmask);
        updateNodeDescriptor(result, getInnerModifier(modifier), mask, unmask);
        modifier = getOuterModifier(modifier);
      }
    } catch (Throwable thrown) {
      // ignore modifier processing errors
    }

    return result;
  }

  protected static Object getOuterModifier(final Object modifier) throws IllegalAccessException {
    return outerModifierField.get(modifier);
  }

  protected static Object getRootNode(final View androidComposeView) throws IllegalAccessException {
    return rootField.get(androidComposeView);
  }

  @Nullable
  protected static HashMap<?, ?> getSemanticProperties(final Object modifier) throws IllegalAccessException, InvocationTargetException {
    // Matches the exact runtime class, not subclasses; any other modifier, or props that are not a
    // HashMap, gives null.
    if (!modifier.getClass().equals(semanticsModifierClass)) {
      return null;
    }

    final Object semanticsConfig = semanticsConfigMethod.invoke(modifier);
    final Object props = semanticsPropsField.get(semanticsConfig);

    if (props instanceof HashMap) {
      return (HashMap<?, ?>) props;
    }
    return null;
  }

  @Nullable
  protected static Throwable getUnsupportedReason() {
    return initError;
  }

  @NonNull
  public static Boolean isAndroidComposeView(@NonNull final View view) {
    // Exact class equality, so subclasses return false; if initialization failed before this class
    // was resolved, the field is null and the result is false.
    return (view.getClass().equals(androidComposeViewClass));
  }

  /**
   * Mirrors setPlaced: the flag is read from the node itself or from its measure pass delegate.
   */
  protected static Boolean isLayoutNodePlaced(final Object layoutNode) throws IllegalAccessException, InvocationTargetException {
    if (measurePassDelegateMethod == null) {
      return isPlacedField.getBoolean(layoutNode);
    }

    final Object measurePassDelegate = measurePassDelegateMethod.invoke(layoutNode);
    return isPlacedField.getBoolean(measurePassDelegate);
  }

  public static boolean isSupported() {
    return initError == null;
  }

  /**
   * The caller owns hiddenNodes and should later pass each entry to unredactNode to make it placed
   * again; nothing here removes entries or checks for duplicates.
   */
  protected static void redactNode(final Object layoutNode, final List<Object> hiddenNodes) throws IllegalAccessException, InvocationTargetException {
    // Mark the node as not placed and remember it so it can be restored later
    setPlaced(layoutNode, false);
    hiddenNodes.add(layoutNode);
  }

  /**
   * Tries the candidate names in order and returns the first class the lookup finds, treating null
   * as not found; the static initializer passes maybeGetClass as the lookup.
   */
  protected static Class<?> resolveLayoutIdClass(final LayoutIdClassLookup classLookup) throws ClassNotFoundException {
    final String[] candidates = {
      "androidx.compose.ui.layout.LayoutId",
      "androidx.compose.ui.layout.LayoutIdModifierElement",
      "androidx.compose.ui.layout.LayoutIdElement",
      "androidx.compose.ui.layout.LayoutIdModifier",
    };

    for (String className : candidates) {
      final Class<?> resolved = classLookup.findClass(className);
      if (resolved != null) {
        return resolved;
      }
    }

    throw new ClassNotFoundException(
      "Unable to locate any Compose LayoutId* class. "
        + "View capture requires one of "
        + "androidx.compose.ui.layout.LayoutId, "
        + "LayoutIdModifierElement, "
        + "LayoutIdElement, "
        + "or LayoutIdModifier."
    );
  }

  /**
   * Only sets the placed flag back to true; the node stays in whatever list redactNode added it
   * to.
   */
  protected static void unredactNode(final Object layoutNode) throws IllegalAccessException, InvocationTargetException {
    setPlaced(layoutNode, true);
  }

  /**
   * The three branches are exclusive: a semantics modifier is read through its properties, a
   * layout id modifier through its field or getter, and any other modifier through fields named
   * text and tag if its class declares them.
   */
  protected static void updateNodeDescriptor(final LayoutNodeDescriptor layoutNodeDescriptor, @NonNull final Object modifier, final List<Object> mask, final List<Object> unmask) throws IllegalAccessException, InvocationTargetException {
    final HashMap<?, ?> semanticProps = getSemanticProperties(modifier);
    if (semanticProps != null) {
      updateNodeDescriptorSemantics(layoutNodeDescriptor, semanticProps, mask, unmask);
    } else if (layoutIdClass != null && layoutIdClass.isInstance(modifier)) {
      final Object layoutIdValue;
      if (layoutIdField != null) {
        layoutIdValue = layoutIdField.get(modifier);
      } else if (layoutIdMethod != null) {
        layoutIdValue = layoutIdMethod.invoke(modifier);
      } else {
        layoutIdValue = null;
      }

      if (layoutIdValue != null) {
        updateNodeDescriptorLayoutId(layoutNodeDescriptor, layoutIdValue, mask, unmask);
      }
    } else {
      // A null text value is ignored by updateNodeDescriptorText, and a null tag is skipped here.
      final Field textField = ReflectionUtils.maybeGetBlacklistedField(modifier.getClass(), "text");
      if (textField != null) {
        updateNodeDescriptorText(layoutNodeDescriptor, textField.get(modifier));
      }

      final Field tagField = ReflectionUtils.maybeGetBlacklistedField(modifier.getClass(), "tag");
      if (tagField != null) {
        final Object tagValue = tagField.get(modifier);
        if (tagValue != null) {
          updateNodeDescriptorTestTag(layoutNodeDescriptor, tagValue, mask, unmask);
        }
      }
    }
  }

  /**
   * The layout id is always recorded as a string, but matching uses equals with the list value as
   * receiver, so the types must agree: "header" in mask matches a String id "header", while the
   * Integer 5 would not match "5". Mask is checked first, so a value in both lists redacts and
   * allow is never called.
   */
  protected static void updateNodeDescriptorLayoutId(final LayoutNodeDescriptor layoutNodeDescriptor, final Object layoutIdValue, final List<Object> mask, final List<Object> unmask) {
    if (layoutIdValue != null) {
      layoutNodeDescriptor.setLayoutId(layoutIdValue.toString());

      for (final Object maskValue : mask) {
        if (maskValue.equals(layoutIdValue)) {
          layoutNodeDescriptor.redact();
          return;
        }
      }

      for (final Object unmaskValue : unmask) {
        if (unmaskValue.equals(layoutIdValue)) {
          layoutNodeDescriptor.allow();
          return;
        }
      }
    }
  }

  /**
   * Keys are matched by the suffix of their string form, so any key ending in "TestTag" or "Text"
   * applies, and when several match they are applied in the HashMap's unspecified iteration order.
   */
  protected static void updateNodeDescriptorSemantics(final LayoutNodeDescriptor layoutNodeDescriptor, final HashMap<?, ?> semanticProps, final List<Object> mask, final List<Object> unmask) {
    for (final Map.Entry<?, ?> prop : semanticProps.entrySet()) {
      if (prop.getKey().toString().endsWith("TestTag")) {
        // Update the layout node descriptor test tag information
        final Object tagValue = prop.getValue();
        updateNodeDescriptorTestTag(layoutNodeDescriptor, tagValue, mask, unmask);
      } else if (prop.getKey().toString().endsWith("Text")) {
        // Update the layout node descriptor text
        final Object text = prop.getValue();
        updateNodeDescriptorText(layoutNodeDescriptor, text);
      }
    }
  }

  /**
   * Same precedence as the layout id: a match in mask redacts and returns before unmask is
   * consulted, and an unmask match calls allow only when no mask entry matched.
   */
  protected static void updateNodeDescriptorTestTag(final LayoutNodeDescriptor layoutNodeDescriptor, final Object testTag, final List<Object> mask, final List<Object> unmask) {
    layoutNodeDescriptor.setTestTag(testTag.toString());

    for (final Object maskValue : mask) {
      if (maskValue.equals(testTag)) {
        layoutNodeDescriptor.redact();

        // Stop looking if we have encountered a 'redact'
        return;
      }
    }

    for (final Object unmaskValue : unmask) {
      if (unmaskValue.equals(testTag)) {
        layoutNodeDescriptor.allow();
        break;
      }
    }
  }

  /**
   * Null, an empty collection and types other than Collection, String or a class whose simple name
   * is AnnotatedString leave the text unchanged; a collection contributes only its first item.
   */
  protected static void updateNodeDescriptorText(final LayoutNodeDescriptor layoutNodeDescriptor, final Object text) {
    if (text != null) {
      if (text instanceof Collection) {
        if (!((Collection<?>) text).isEmpty()) {
          // Use the first item of the collection as the text
          final Object firstItem = ((Collection<?>) text).iterator().next();
          layoutNodeDescriptor.setText(firstItem.toString());
        }
      } else if (text instanceof String) {
        layoutNodeDescriptor.setText(((String) text));
      } else if (text.getClass().getSimpleName().equals("AnnotatedString")) {
        layoutNodeDescriptor.setText(text.toString());
      }
    }
  }

  /**
   * Throws when the class is null, or when neither a layoutId field nor a getLayoutId method was
   * found.
   */
  static void validateLayoutId(final Class<?> layoutIdCls, final Field layoutIdFieldRef, final Method layoutIdMethodRef)
      throws ClassNotFoundException, NoSuchFieldException {
    if (layoutIdCls == null) {
      throw new ClassNotFoundException("LayoutId class was not resolved");
    }
    if (layoutIdFieldRef == null && layoutIdMethodRef == null) {
      throw new NoSuchFieldException("Unable to access layoutId from " + layoutIdCls.getName());
    }
  }

  /**
   * Implementations should return null for a missing class rather than throw, since
   * resolveLayoutIdClass treats null as the signal to try the next name.
   */
  @FunctionalInterface
  interface LayoutIdClassLookup {
    Class<?> findClass(String className);
  }
}
