#!/usr/bin/env bash
# Starts the stand-ins that a run and the tests connect to. Run it as root; running it again is safe
# and leaves a running server alone.
# - The target host: Debian's openssh-server on 127.0.0.1:22 with the non-root account bmui, whose
#   ~/installed.versions stands in for the target's version tables (seeded from
#   target-host/installed.versions). The runner logs in with its key, named by
#   ~/.ssh_esm/ssh_bmui_localhost.nopassword, and localhost is in its known_hosts.
# - The admin server: python3 -m http.server on 127.0.0.1:18080 over admin-server/ (the
#   install.properties bundle and the status path); its request log is admin-server.log.
set -eu
here=$(cd "$(dirname "$0")" && pwd)

if ! command -v sshd >/dev/null 2>&1 && [ ! -x /usr/sbin/sshd ] || ! command -v wget >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server wget >/dev/null 2>&1
fi

# The target account: a plain bash login whose prompt ends in "$".
if ! id bmui >/dev/null 2>&1; then
  useradd -m -s /bin/bash bmui
fi
target_home=$(getent passwd bmui | cut -d: -f6)
echo 'set enable-bracketed-paste off' > "$target_home/.inputrc"
[ -f "$target_home/installed.versions" ] || cp "$here/target-host/installed.versions" "$target_home/installed.versions"
chown bmui: "$target_home/.inputrc" "$target_home/installed.versions"

# The runner's key, authorised for bmui and named by the password-less login file.
mkdir -p "$HOME/.ssh" "$HOME/.ssh_esm"
chmod 700 "$HOME/.ssh"
[ -f "$HOME/.ssh/bmui_target" ] || ssh-keygen -q -t ed25519 -N '' -f "$HOME/.ssh/bmui_target"
echo "$HOME/.ssh/bmui_target" > "$HOME/.ssh_esm/ssh_bmui_localhost.nopassword"
mkdir -p "$target_home/.ssh"
cp "$HOME/.ssh/bmui_target.pub" "$target_home/.ssh/authorized_keys"
chown -R bmui: "$target_home/.ssh"
chmod 700 "$target_home/.ssh"
chmod 600 "$target_home/.ssh/authorized_keys"

if ! pgrep -x sshd >/dev/null; then
  echo 'ListenAddress 127.0.0.1' > /etc/ssh/sshd_config.d/bmui.conf
  mkdir -p /run/sshd
  /usr/sbin/sshd
fi
for i in $(seq 1 20); do
  keys=$(ssh-keyscan -p 22 localhost 2>/dev/null || true)
  [ -n "$keys" ] && break
  sleep 0.5
done
touch "$HOME/.ssh/known_hosts"
ssh-keygen -R localhost -f "$HOME/.ssh/known_hosts" >/dev/null 2>&1 || true
echo "$keys" >> "$HOME/.ssh/known_hosts"

if ! (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
  nohup setsid python3 -m http.server 18080 --bind 127.0.0.1 --directory "$here/admin-server" \
    >> "$here/admin-server.log" 2>&1 < /dev/null &
  for i in $(seq 1 20); do
    (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break
    sleep 0.5
  done
fi
echo "stand-ins ready: ssh bmui@localhost, http://127.0.0.1:18080/admin/"
