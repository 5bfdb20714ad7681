package com.lanvebex.drive.rest.model;

/**
 * Has no members.
 */
public class X3DDriveAccessesInheritedList {
}
