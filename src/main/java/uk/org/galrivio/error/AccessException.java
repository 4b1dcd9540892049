package uk.org.galrivio.error;

public class AccessException extends Exception {}
