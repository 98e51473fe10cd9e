/*
 * Builds identify messages and keeps the current identity between calls. identify checks the id,
 * counts calls against a cap, flags ids seen before as updates and routes each accepted trait into
 * the message. A non-anonymous call also replaces the stored id, status and a filtered copy of the
 * traits, which identifyCurrent replays. reset clears only the call count and the seen ids.
 */
package com.bravemex.core;

import com.bravemex.core.persistence.IdentityStatus;
import com.bravemex.core.util.logging.TaggedLogger;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lr.Shared;

class UserIdentificationBuilder {

    private static final int MAX_IDENTIFY_CALLS = 10;
    private static final int MAX_STRING_LENGTH = 1024;
    private static final int MAX_KEY_BYTES = 128;

    private final TaggedLogger logger = new TaggedLogger("BraveMexIdentify");
    private final Set<String> identifiedUserIds;
    private Map<String, String> traits;
    private String userId;
    private IdentityStatus status;
    private Integer identifyCallCount = 0;

    /**
     * The set is kept as given, not copied, so ids added here and the clearing in reset show up in
     * the caller's set as well.
     */
    UserIdentificationBuilder(Set<String> identifiedUserIds, String userId, IdentityStatus status, Map<String, String> traits) {
        this.identifiedUserIds = identifiedUserIds;
        this.userId = userId;
        this.status = status;
        this.traits = traits;
    }

    public IdentityStatus getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, String> getTraits() {
        return traits;
    }

    public Set<String> getIdentifiedUserIds() {
        return identifiedUserIds;
    }

    /**
     * userId, status and traits survive, so a later identifyCurrent replays the stored user with
     * isUpdate false.
     */
    public void reset(){
        this.identifyCallCount = 0;
        this.identifiedUserIds.clear();
    }

    public Shared.Identify.Builder identify(String userId, Map<String, String> traits, Boolean isAnonymous) {
        // The count rises before any other check, so calls rejected for a null or long id still
        // use up the budget; the tenth call only warns, while the eleventh and every later one
        // return null.
        if (++identifyCallCount > MAX_IDENTIFY_CALLS) {
            BraveMexCore.debugLog("Max identify calls reached");
            return null;
        }
        if (identifyCallCount == MAX_IDENTIFY_CALLS) {
            logger.warn("More than " + MAX_IDENTIFY_CALLS + "identify calls on this page. Ignoring future calls.");
        }
        if (userId == null) {
            BraveMexCore.debugLog("userId cannot be null");
            logger.warn("userId cannot be null");
            return null;
        }
        if (userId.length() > MAX_STRING_LENGTH) {
            BraveMexCore.debugLog("Too large userID passed to identify() (max " + MAX_STRING_LENGTH + " characters)");
            logger.error("Too large userID passed to identify() (max " + MAX_STRING_LENGTH + " characters)");
            return null;
        }
        // True only when this exact id went through a non-anonymous identify since the last reset.
        boolean isUpdate = !identifiedUserIds.isEmpty() && identifiedUserIds.contains(userId);
        Shared.Identify.Builder builder = Shared.Identify.newBuilder()
                .setUserID(userId)
                .setIsAnonymous(isAnonymous)
                .setIsUpdate(isUpdate);

        // An anonymous call changes only the status, yet its traits still reach the message below.
        if(isAnonymous) {
            this.status = IdentityStatus.ANONYMOUS;
        } else {
            this.identifiedUserIds.add(userId);
            this.userId = userId;
            this.status = IdentityStatus.IDENTIFIED;
            // A copy, so that dropping oversized traits below neither changes the caller's map nor
            // the map being iterated.
            this.traits = traits == null ? null : new HashMap<>(traits);
        }

        if (traits != null) {
            for (Map.Entry<String, String> entry : traits.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // The loop reads the caller's map, not the stored copy, so null keys and values
                // are left out of the message but stay in the copy.
                if (key == null) {
                    logger.warn("Ignoring null key");
                    continue;
                }
                if (value == null) {
                    logger.warn("Ignoring null value for key " + key);
                    continue;
                }
                if (value.length() > MAX_STRING_LENGTH) {
                    logger.warn("Ignoring large user trait value for key " + key + " (max " + MAX_STRING_LENGTH + " characters)");
                    if (!isAnonymous) {
                        this.traits.remove(key);
                    }
                    continue;
                }
                // Values are measured in chars, keys in UTF-8 bytes: a key of 64 two-byte
                // characters is 128 bytes and passes, one of 65 is 130 and is dropped.
                int bytesLength = key.getBytes(StandardCharsets.UTF_8).length;
                if (bytesLength > MAX_KEY_BYTES) {
                    logger.warn("Ignoring large user trait key " + key);
                    if (!isAnonymous) {
                        this.traits.remove(key);
                    }
                    continue;
                }
                switch (key) {
                    case "name":
                        builder.setName(value);
                        break;
                    case "email":
                        builder.setEmail(value);
                        break;
                    default:
                        builder.putTraits(key, value);
                }
            }
        }
        return builder;
    }

    public Shared.Identify.Builder identifyCurrent(String userId) {
        // With a non-empty stored id the argument is ignored and the stored traits are re-sent;
        // otherwise the argument goes out as an anonymous id with no traits.
        if (this.userId != null && this.userId.length() > 0) {
            return identify(this.userId, this.traits, false);
        } else {
            return identify(userId, null, true);
        }
    }
}
