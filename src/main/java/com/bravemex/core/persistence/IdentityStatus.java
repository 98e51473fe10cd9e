package com.bravemex.core.persistence;

/**
 * Whether the current user was identified by id or is anonymous.
 */
public enum IdentityStatus {
    ANONYMOUS,
    IDENTIFIED
}
