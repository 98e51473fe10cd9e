package com.bravemex.core.compose;

public class LayoutNodeDescriptor {
    public LayoutNodeDescriptor(String name) { }
    public void setLayoutId(String layoutId) { }
    public void setTestTag(String testTag) { }
    public void setText(String text) { }
    public void redact() { }
    public void allow() { }
    public boolean isRedacted() { return false; }
    public boolean isAllowed() { return false; }
}
