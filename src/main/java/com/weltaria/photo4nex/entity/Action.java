/*
 * Declares an empty public class with only the implicit no-argument constructor.
 */
package com.weltaria.photo4nex.entity;

public class Action {
}
