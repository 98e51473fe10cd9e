package com.bravemex.core.compose;

/**
 * One touched Compose layout node: its measure policy's name, layout id, test tag and text, and
 * whether the redact or allow rules marked it.
 */
public class LayoutNodeDescriptor {
    private final String name;
    private String layoutId;
    private String testTag;
    private String text;
    private boolean redacted;
    private boolean allowed;

    public LayoutNodeDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public String getTestTag() {
        return testTag;
    }

    public void setTestTag(String testTag) {
        this.testTag = testTag;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void redact() {
        redacted = true;
    }

    public void allow() {
        allowed = true;
    }

    public boolean isRedacted() {
        return redacted;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
