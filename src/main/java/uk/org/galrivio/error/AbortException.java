package uk.org.galrivio.error;

public class AbortException extends Exception {}
