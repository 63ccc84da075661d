// Stand-in for the VK SDK's VKError: the app reads nothing from it.
package com.vk.sdk.api;

/**
 * The real VKError carries the error's details, such as its code; this one carries none.
 */
public class VKError {
}
