/*
 * Stand-in for the engine's ARML loader, answered for android://loadARMLPois.js from the app's
 * assets. It loads no ARML: it tells the world's console that it was asked for.
 */
console.log("loadARMLPois.js stand-in loaded");
