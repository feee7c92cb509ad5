package com.jallenex.sdrtohdr

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.jallenex.sdrtohdr.databinding.ActivityResultBinding
import com.jallenex.sdrtohdr.hdr.HdrVideoConverter
import java.io.File

class ResultActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_OUTPUT_PATH = "output_path"
        const val EXTRA_MODE = "mode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val file = File(intent.getStringExtra(EXTRA_OUTPUT_PATH)!!)
        val mode = HdrVideoConverter.Mode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: HdrVideoConverter.Mode.HDR.name)
        val contentUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)

        binding.ivSuccessIcon.setImageResource(R.drawable.ic_check_circle)
        binding.tvOutputFileName.text = file.name
        binding.tvOutputFileDetails.text = "${Formatter.formatFileSize(this, file.length())} • ${getString(mode.badgeRes)}"
        binding.tvSavedLocation.text = getString(R.string.file_saved_location, file.parent)
        binding.tvHdrBadge.setText(mode.badgeRes)

        binding.videoPreview.setOnPreparedListener { it.isLooping = true }
        binding.videoPreview.setVideoURI(Uri.fromFile(file))
        binding.videoPreview.start()

        binding.btnPlayVideo.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, "video/mp4")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
        binding.btnShareVideo.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, contentUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, getString(R.string.btn_share_video)))
        }
        binding.btnConvertAnother.setOnClickListener { finish() }
    }
}
