// Relays between the page and the app: the page's androidBridge.postMessage(json) goes to the app's
// "capacitorBridge" port, and the scripts the app sends back run in the page.
const port = browser.runtime.connectNative("capacitorBridge");

port.onMessage.addListener((message) => {
  if (message.type === "eval") {
    window.wrappedJSObject.eval(message.code);
  }
});

window.wrappedJSObject.androidBridge = cloneInto(
  { postMessage: (json) => port.postMessage(JSON.parse(json)) },
  window,
  { cloneFunctions: true }
);
