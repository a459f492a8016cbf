/*
 * Declares three empty marker interfaces with no members.
 */
package com.intellij.javascript.debugger.console

interface MessageType

interface PrintableEntity

interface JSBridge
