/*
 * An empty internal class that declares no members.
 */
package com.selremex.apk.api

internal class ApiResponseExternalSyntheticBackport0
