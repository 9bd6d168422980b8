/*
 * Stand-in for the closed vendor library msaoaidsec, which no registry serves. MyApplication only
 * loads it at startup; the build compiles this file with gcc into libmsaoaidsec.so on the tests'
 * java.library.path so that System.loadLibrary("msaoaidsec") finds a library.
 */
int msaoaidsec_loaded(void) { return 1; }
