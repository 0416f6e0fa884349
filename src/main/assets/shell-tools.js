// Injected by ShellToolsBridge: takes the port that arrives with the "sollaren.shell-tools.v1"
// handshake and lets the page ask the shell to show its native tools.
(function () {
  'use strict';
  if (window.__sollarenShellTools) return;
  var port = null;
  window.addEventListener('message', function (event) {
    if (event.data !== 'sollaren.shell-tools.v1' || !event.ports || event.ports.length !== 1) return;
    if (port) port.close();
    port = event.ports[0];
    port.onmessage = function (message) {
      if (message.data === 'disconnect') {
        port.close();
        port = null;
      }
    };
  });
  window.__sollarenShellTools = {
    show: function () {
      if (!port) return false;
      port.postMessage('show');
      return true;
    }
  };
})();
