/*
 * Stand-in for libtensorflow_inference.so, the device's native TensorFlow library that App loads
 * when it starts. Nothing calls into it, so the library is empty. The build makes it with cc into
 * target/native, which is on the tests' library path.
 */
