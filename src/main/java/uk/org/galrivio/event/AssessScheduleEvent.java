/*
 * Empty event; DisplayManager reassesses the schedule on the main thread when it arrives.
 */
package uk.org.galrivio.event;

public class AssessScheduleEvent {}
