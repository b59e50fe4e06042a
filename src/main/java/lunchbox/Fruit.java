package lunchbox;

/**
 * For testing editor of enums.
 */
public enum Fruit {
        APPLE,
        ORANGE,
        PEAR,
        LEMON,
        STRAWBERRY
}
