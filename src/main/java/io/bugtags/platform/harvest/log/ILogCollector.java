/*
 * Common contract for log sources: each reports one of the type codes below, clears its content,
 * returns it as one string, and pushes it all to a dispatcher.
 */
package io.bugtags.platform.harvest.log;

public interface ILogCollector {
    int BTGLogTypeUserStep     = 1;
    int BTGLogTypeUserData     = 2;
    int BTGLogTypeConsoleLog   = 3;
    int BTGLogTypeBugtagsLog   = 4;
    int BTGLogTypeNetworkLog   = 5;

    int type();
    void clear();
    String get();
    void dispatchAll();
}
