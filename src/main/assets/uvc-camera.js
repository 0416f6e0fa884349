// Injected by UvcCameraBridge: takes the port that arrives with the "sollaren.uvc-camera.v1"
// handshake. The page sends the bridge's requests with send({...}) and hears its replies and
// events (JSON objects) through the listeners it adds with onMessage(listener).
(function () {
  'use strict';
  if (window.__sollarenUvcCamera) return;
  var port = null;
  var listeners = [];
  window.addEventListener('message', function (event) {
    if (event.data !== 'sollaren.uvc-camera.v1' || !event.ports || event.ports.length !== 1) return;
    if (port) port.close();
    port = event.ports[0];
    port.onmessage = function (message) {
      var value = JSON.parse(message.data);
      listeners.slice().forEach(function (listener) { listener(value); });
    };
  });
  window.__sollarenUvcCamera = {
    connected: function () { return port !== null; },
    send: function (request) {
      if (!port) throw new Error('USB camera bridge is not connected');
      port.postMessage(JSON.stringify(request));
    },
    onMessage: function (listener) { listeners.push(listener); },
    disconnect: function () {
      if (port) port.close();
      port = null;
    }
  };
})();
