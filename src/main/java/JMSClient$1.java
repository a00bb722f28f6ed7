 /**
  * Declares a package-private class with no fields, methods or behavior.
  */
 class JMSClient$1 {
}
