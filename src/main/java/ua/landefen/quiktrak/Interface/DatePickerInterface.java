/*
 * Exposes a begin date and an end date, both as plain strings.
 */
package ua.landefen.quiktrak.Interface;

public interface DatePickerInterface {
    String getBeginDate();

    String getEndDate();
}
