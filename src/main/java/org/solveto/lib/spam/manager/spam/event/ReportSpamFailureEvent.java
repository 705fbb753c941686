/*
 * Carries no fields, so an instance conveys information only through its type.
 */
package org.solveto.lib.spam.manager.spam.event;

public class ReportSpamFailureEvent {

}
