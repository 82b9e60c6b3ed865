#!/bin/bash
# Stand-in for the USB signing token: a SoftHSM2 token "emSigner" (user PIN 1234,
# SO PIN 12345678) linked at the WatchData driver path LinuxStore tries first, with
# "testsigner" (valid class-2 cert + CA chain) and "expiredsigner" (expired cert).
# Run as root; each run re-creates the same state.
set -e
export DEBIAN_FRONTEND=noninteractive
if ! command -v softhsm2-util >/dev/null; then
  apt-get update && apt-get install -y softhsm2
fi
LIB=/usr/lib/softhsm/libsofthsm2.so
[ -e "$LIB" ] || LIB=$(dpkg -L libsofthsm2 | grep '/libsofthsm2\.so$' | head -n1)
mkdir -p /usr/lib/WatchData/dalveTix_3.4.3/lib
ln -sf "$LIB" /usr/lib/WatchData/dalveTix_3.4.3/lib/libwdpkcs_dalveTix_343.so

softhsm2-util --delete-token --token emSigner >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label emSigner --pin 1234 --so-pin 12345678

T=$(mktemp -d)
trap 'rm -rf "$T"' EXIT
printf 'name = SoftHSM\nlibrary = %s\n' "$LIB" > "$T/p11.cfg"
CA=(-keystore "$T/ca.p12" -storetype PKCS12 -storepass changeit)
TOK=(-keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$T/p11.cfg" -storepass 1234)
kt() { keytool "$@" >/dev/null; }

kt -genkeypair "${CA[@]}" -alias ca -keyalg RSA -keysize 2048 -validity 7300 \
   -dname "CN=Test Class 2 CA, C=IN" -ext bc:c
kt -genkeypair "${CA[@]}" -alias oldca -keyalg RSA -keysize 2048 -startdate "2019/01/01 00:00:00" \
   -validity 3650 -dname "CN=Old Test CA, C=IN" -ext bc:c

# sign ALIAS DNAME CA_ALIAS [gencert options...]: key in token, cert from CA, chain imported
sign() {
  local a=$1 dn=$2 ca=$3; shift 3
  kt -genkeypair "${TOK[@]}" -alias "$a" -keyalg RSA -keysize 2048 -dname "$dn"
  keytool -certreq "${TOK[@]}" -alias "$a" -file "$T/$a.csr"
  keytool -gencert "${CA[@]}" -alias "$ca" -infile "$T/$a.csr" -rfc "$@" > "$T/$a.pem"
  keytool -exportcert "${CA[@]}" -alias "$ca" -rfc >> "$T/$a.pem"
  kt -importcert "${TOK[@]}" -alias "$a" -file "$T/$a.pem" -noprompt
}
# certificatePolicies (2.5.29.32) = SEQUENCE{SEQUENCE{OID 2.16.356.100.2.2}} (class 2)
sign testsigner "CN=Test Signer, EMAILADDRESS=test.signer@example.com, C=IN" ca \
  -validity 3650 -ext KU=digitalSignature,nonRepudiation -ext 2.5.29.32=300a30080606608264640202
sign expiredsigner "CN=Expired Signer, C=IN" oldca \
  -startdate "2020/01/01 00:00:00" -validity 366 -ext KU=digitalSignature

softhsm2-util --show-slots | grep -E '^Slot|Initialized|Label'
keytool -list "${TOK[@]}"
