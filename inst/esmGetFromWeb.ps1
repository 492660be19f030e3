# Fetches -url into -outfile for sendstatus.inst on a Windows target, with the Username and Password
# of ~/esm/esmGetFromWeb.xml (the credentials file CMProperties reads on Windows) when it exists.
param([string]$url, [string]$outfile)
$request = @{ Uri = $url; OutFile = $outfile; UseBasicParsing = $true }
$credentialsFile = Join-Path $HOME "esm\esmGetFromWeb.xml"
if (Test-Path $credentialsFile) {
    $xml = [xml](Get-Content $credentialsFile)
    $password = ConvertTo-SecureString $xml.DocumentElement.Password -AsPlainText -Force
    $request.Credential = New-Object System.Management.Automation.PSCredential($xml.DocumentElement.Username, $password)
}
Invoke-WebRequest @request
