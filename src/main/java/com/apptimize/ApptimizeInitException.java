package com.apptimize;

/** Thrown when SDK setup cannot go on. */
class ApptimizeInitException extends RuntimeException {
}
